/*
 * Carries an operation's exit code and message back to callers of changeQuality.
 */
package graphics

data class GraphicsOperationResult(
    val exitCode: Int,
    val message: String,
)
