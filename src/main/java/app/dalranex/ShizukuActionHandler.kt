/*
 * Handles one MethodChannel call from Flutter for the Shizuku bridge and answers it through
 * result, either directly or by handing result to the bridge's launch calls. Privacy consent is
 * checked first, then whether status can be observed; the method branches run only after both
 * checks pass. The status-based branches refresh the install state before reading buildStatus.
 * Exceptions become a graphics_error reply, while cancellation replies with cancelled and is then
 * rethrown.
 */
package app.dalranex

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.lengmou.hzzhmotz.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CancellationException

/**
 * Runs one action request and answers it with a result or an error.
 */
class ShizukuActionHandler(
    private val bridge: GameGraphicsBridge,
    private val result: MethodChannel.Result,
    private val request: MethodCall,
) {
    suspend fun run() {
        try {
            if (!bridge.activity.isPrivacyConsentAgreed()) {
                result.error("privacy_required", "请先同意隐私政策", null)
                return
            }
            // While status cannot be observed, status calls still get the last cached state, and
            // every other method is refused.
            if (!bridge.canObserveStatus()) {
                if (request.method == "status") {
                    result.success(bridge.cachedState)
                } else {
                    result.error("app_not_active", "请返回应用后重试", null)
                }
                return
            }
            when (request.method) {
                "status" -> {
                    bridge.refreshInstallState()
                    result.success(bridge.buildStatus())
                }
                "install" -> {
                    if (bridge.isShizukuInstalled()) {
                        // When Shizuku is already installed, install opens its manager app instead
                        // and replies with whether that worked.
                        result.success(openShizukuManager())
                    } else {
                        val activity: MainActivity = bridge.activity
                        // From API 26, installing from unknown sources needs per-app permission.
                        // Without it, the user is sent to that settings screen and
                        // installPermissionRequested records the request. The reply true then
                        // means the screen was opened, not that anything was installed.
                        if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
                            val intent = Intent(
                                "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                Uri.parse("package:" + activity.packageName),
                            )
                            bridge.installPermissionRequested = true
                            activity.startActivity(intent)
                            result.success(true)
                        } else {
                            bridge.installApk()
                            result.success(true)
                        }
                    }
                }
                "openManager" -> result.success(bridge.isShizukuInstalled() && openShizukuManager())
                "preparePermission" -> {
                    // The pending flag is set before the permission request starts, and the
                    // refreshed status is returned to the caller.
                    bridge.permissionPending = true
                    bridge.refreshInstallState()
                    bridge.requestShizukuPermission()
                    result.success(bridge.buildStatus())
                }
                "applyAndLaunch" -> {
                    bridge.refreshInstallState()
                    val controller = bridge.controller
                    // Launching needs both a controller and a ready status; readiness is read
                    // after refreshInstallState so it reflects the current install state.
                    if (controller == null || bridge.buildStatus()["ready"] != true) {
                        result.error("not_ready", "请完成 Shizuku 对接", null)
                    } else {
                        bridge.launchGame(request, result, controller)
                    }
                }
                "launchGame" -> bridge.callGraphics(request, result) { bridge.launchGame(request, result, this) }
                else -> result.notImplemented()
            }
        } catch (error: CancellationException) {
            // The call gets a cancelled reply before the cancellation is rethrown, so the Flutter
            // side is not left waiting.
            result.error("cancelled", "操作已取消，请重试", null)
            throw error
        } catch (error: Exception) {
            result.error("graphics_error", error.message ?: "Shizuku 操作失败", null)
        }
    }

    // Starts the Shizuku app; false when it has no launch intent.
    private fun openShizukuManager(): Boolean {
        // FLAG_ACTIVITY_NEW_TASK is added so the launch works from this context even when it is
        // not an Activity.
        val context: Context = bridge.binderConnector.context
        val intent = context.packageManager
            .getLaunchIntentForPackage("moe.shizuku.privileged.api")
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ?: return false
        context.startActivity(intent)
        return true
    }
}
