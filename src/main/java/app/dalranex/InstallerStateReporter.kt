package app.dalranex

import kotlin.coroutines.cancellation.CancellationException

class InstallerStateReporter(private val bridge: GameGraphicsBridge) {
    suspend fun run() {
        try {
            bridge.installApk()
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            // Any other Throwable is reported as an Error status. The later map overrides the same
            // keys from buildStatus.
            bridge.statusCallback?.success(
                bridge.buildStatus() + mapOf(
                    "state" to "Error",
                    "ready" to false,
                    "message" to "无法打开 Shizuku 安装器：${error.message}",
                ),
            )
        }
    }
}
