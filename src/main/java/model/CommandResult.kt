package model

/**
 * Exit code 0 means success; otherwise message tells what failed.
 */
data class CommandResult(
    val exitCode: Int,
    val message: String,
)
