package app.dalranex

import kotlin.coroutines.cancellation.CancellationException

class InstallerStateReporter(private val controller: GameGraphicsBridge) {
    suspend fun run() {
        try {
            controller.installApk()
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            // Any other Throwable is reported as an Error status. The later map overrides the same
            // keys from buildStatus.
            controller.statusCallback?.success(
                controller.buildStatus() + mapOf(
                    "state" to "Error",
                    "ready" to false,
                    "message" to "无法打开 Shizuku 安装器：${error.message}",
                ),
            )
        }
    }
}
