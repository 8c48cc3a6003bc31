package executors

import android.os.Environment
import com.ralvaro.gamegraphics.shizuku.PrivilegedServiceManager
import gameconfig.SupportedGame
import model.CommandResult
import model.FileReadResult
import java.io.File

/**
 * A step through the privileged service that failed, with the exit code it answered.
 */
class StepFailure(val exitCode: Int, message: String) : Exception(message)

/** The game's files folder on external storage, which only the privileged service may touch. */
fun gameFiles(game: SupportedGame) =
    File(Environment.getExternalStorageDirectory(), "Android/data/${game.packageName}/files")

/**
 * Runs the steps of one apply: the first failing step answers its exit code and message, and a
 * patcher that refuses a file answers exit code 1 with the patcher's message.
 */
suspend fun applySteps(steps: suspend () -> Unit): CommandResult =
    try {
        steps()
        CommandResult(0, "")
    } catch (failure: StepFailure) {
        CommandResult(failure.exitCode, failure.message.orEmpty())
    } catch (refused: IllegalArgumentException) {
        CommandResult(1, refused.message.orEmpty())
    }

suspend fun PrivilegedServiceManager.read(path: String): ByteArray {
    val result = readFile(path) as FileReadResult
    return result.data ?: throw StepFailure(result.exitCode, result.error.orEmpty())
}

suspend fun PrivilegedServiceManager.write(path: String, content: ByteArray) =
    check(writeFile(path, content) as CommandResult)

/** Keeps the file as it was before the first change beside it, as path.bak. */
suspend fun PrivilegedServiceManager.backup(path: String) =
    check(execute(listOf("sh", "-c", "[ -e \"$1.bak\" ] || cp \"$1\" \"$1.bak\"", "sh", path)) as CommandResult)

/** The patched content, if the game's validator accepts it. */
fun verified(content: ByteArray, name: String, valid: (ByteArray) -> Boolean): ByteArray =
    if (valid(content)) content else throw StepFailure(1, "${name}校验失败")

private fun check(result: CommandResult) {
    if (result.exitCode != 0) throw StepFailure(result.exitCode, result.message)
}
