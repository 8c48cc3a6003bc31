package app.dalranex

class InstallerStateReporter(private val controller: GameGraphicsBridge) {
    suspend fun run() {
        try {
            controller.installApk()
        } catch (error: Throwable) {
            // Any Throwable is reported as an Error status. The later map overrides the same keys
            // from buildStatus.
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
