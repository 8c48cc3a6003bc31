/*
 * Connects a Flutter screen to a Shizuku-backed graphics service. Each call on the method channel
 * runs as a main-thread coroutine through handle, and status maps go out on the event channel.
 * buildStatus works out the state from the Shizuku install, a binder ping, the permission check
 * and the shared GraphicsController, and it caches the map for use while the screen can't be
 * observed. obtainController creates the one controller lazily and disconnectController tears it
 * down; its listener pushes status again and can trigger a pending permission request. Until
 * resume sets observing, most work is skipped, and release shuts everything down once.
 */
package app.dalranex

import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.FileProvider
import app.games.GameRegistry
import graphics.GraphicsController
import graphics.ServiceState
import graphics.ServiceStatus
import com.lengmou.hzzhmotz.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * canObserve is a caller-supplied gate; canObserveStatus combines it with released and observing,
 * so every status, install or launch step depends on all three.
 */
class GameGraphicsBridge(
    val activity: MainActivity,
    messenger: BinaryMessenger,
    val canObserve: () -> Boolean,
) {
    val gameChannel = MethodChannel(messenger, "sdhzotz/game_graphics")
    val statusChannel = EventChannel(messenger, "sdhzotz/game_graphics/status")
    /**
     * SupervisorJob keeps one failed call from cancelling the other call coroutines, and
     * Main.immediate runs a handler at once when it is already on the main thread; release cancels
     * the whole scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var controller: GraphicsController? = null
    val binderConnector = ShizukuBinderConnector(activity.applicationContext, EnabledCheck(0, this))
    val launchedStore = LaunchedGamesStore(activity.applicationContext, 0)
    var statusCallback: EventChannel.EventSink? = null
    /**
     * Set from canObserve() when an install can't go on, so needsStatusUpdates keeps status pushes
     * alive afterwards.
     */
    var observable = false
    var permissionPending = false
    var observing = false
    var installPermissionRequested = false
    /**
     * True only while launchGame applies graphics and starts the game, so overlapping launch or
     * quality calls are answered with "busy"; it is reset in a finally block.
     */
    var busy = false
    var released = false
    var errorMessage: String? = null
    var lastInstallInfo: ManagerInstallation? = null
    /**
     * Returned by buildStatus whenever status can't be observed; each full build replaces it, so
     * callers then get the last known state rather than this initial "Checking" map.
     */
    var cachedState = mapOf<String, Any?>(
        "state" to "Checking",
        "installed" to false,
        "ready" to false,
        "configuredPackages" to emptyList<String>(),
        "message" to null
    )
    /**
     * Posts onto the UI thread so controller status changes touch bridge state on the same thread
     * as the channel handlers.
     */
    val listener: (ServiceStatus) -> Unit = {
        activity.runOnUiThread {
            if (it.state == ServiceState.PermissionRequired) requestShizukuPermission()
            pushStatus()
        }
    }

    init {
        // Each call gets its own coroutine so handle can suspend; the result is always answered
        // from inside that coroutine.
        gameChannel.setMethodCallHandler { call, result -> scope.launch { handle(call, result) } }
        statusChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                // An immediate push gives a new listener the current state without waiting for a
                // change.
                statusCallback = events
                pushStatus()
            }

            override fun onCancel(arguments: Any?) { statusCallback = null }
        })
    }

    /**
     * The released flag is set first so canObserveStatus turns false and no more status goes out
     * while the channels are unhooked and the controller is closed; the scope is cancelled last.
     */
    fun release() {
        if (released) return
        released = true
        binderConnector.released = true
        binderConnector.cancelPendingRequest()
        gameChannel.setMethodCallHandler(null)
        statusChannel.setStreamHandler(null)
        statusCallback = null
        disconnectController()
        scope.cancel()
    }

    private suspend fun handle(call: MethodCall, result: Result) {
        when (call.method) {
            "getStatus" -> result.success(buildStatus())
            "requestPermission" -> {
                // requestShizukuPermission only acts once the controller reports
                // PermissionRequired; otherwise permissionPending stays true and the listener
                // retries when that state arrives.
                if (canObserveStatus()) {
                    permissionPending = true
                    requestShizukuPermission()
                }
                pushStatus()
                result.success(null)
            }
            "installApk" -> try {
                installApk()
                result.success(null)
            } catch (_: Exception) {
                // Any failure from installApk, including extraction on the IO dispatcher, ends up
                // here as apk_unavailable.
                if (!canObserveStatus()) observable = canObserve()
                result.error(
                    "apk_unavailable",
                    "无法准备 Shizuku 安装包，请重新安装画质服务后重试",
                    null
                )
            }
            "startApp" -> launchPlainGame(call, result)
            "launchGame" -> callGraphics(call, result) { launchGame(call, result, this) }
            "changeGraphicsSettings", "changeQuality" -> callGraphics(call, result) {
                // A missing packageName is looked up as an empty string.
                val game = GameRegistry.find(call.argument<String>("packageName") ?: "")
                if (game == null) result.error("invalid_game", "请先选择支持的游戏", null)
                else {
                    // The connector is refreshed first so the "ready" value read from buildStatus
                    // reflects the latest Shizuku state.
                    connector.refreshStatus()
                    if (buildStatus()["ready"] != true) {
                        result.error("not_ready", "请完成 Shizuku 对接", null)
                    } else {
                        // Only exit code 0 counts as success; for example, exit code 3 with a
                        // blank message gives "配置应用失败（3）" with 3 as the error details.
                        val apply = changeQuality(game)
                        if (apply.exitCode == 0) result.success(true)
                        else result.error(
                            "apply_failed",
                            apply.message.ifBlank { "配置应用失败（${apply.exitCode}）" },
                            apply.exitCode
                        )
                    }
                }
            }
            else -> ShizukuActionHandler(this, result, call).run()
        }
    }

    /**
     * Any Throwable from getting the controller or running the block counts as a lost connection:
     * the error message is set, the controller is dropped and status is pushed. Flutter then gets
     * a normal result, a map of two false flags for launchGame or false otherwise, rather than an
     * error.
     */
    suspend fun callGraphics(
        call: MethodCall,
        result: Result,
        block: suspend GraphicsController.() -> Unit
    ) {
        try {
            if (busy) result.error("busy", "正在处理，请稍候", null) else block(obtainController())
        } catch (e: Throwable) {
            errorMessage = "Shizuku 连接已失效，请重新连接"
            Log.w("GameGraphicsBridge", "处理 ${call.method} 请求失败", e)
            disconnectController()
            pushStatus()
            if (call.method == "launchGame") result.success(
                mapOf(
                    "applied" to false,
                    "launched" to false
                )
            ) else result.success(
                false
            )
        }
    }

    /**
     * The checks run in order (busy, ready, known game, launch intent), and busy is set only after
     * they all pass, so the early returns need no reset.
     */
    suspend fun launchGame(
        call: MethodCall,
        result: Result,
        graphics: GraphicsController
    ) {
        if (busy) {
            result.error("busy", "正在处理，请稍候", null); return
        }
        graphics.connector.refreshStatus()
        if (buildStatus()["ready"] != true) {
            result.error(
                "not_ready",
                "请完成 Shizuku 对接",
                null
            ); return
        }
        val packageName = call.argument<String>("packageName") ?: ""
        val game = GameRegistry.find(packageName)
        if (game == null) {
            result.error("invalid_game", "请先选择支持的游戏", null); return
        }
        val launchIntent = activity.packageManager.getLaunchIntentForPackage(game.packageName)
        if (launchIntent == null) {
            result.error("not_installed", "游戏未安装或无法启动", null); return
        }
        busy = true
        try {
            // Graphics are applied before the game starts; a non-zero exit code stops the launch.
            if (game.needsGraphics) {
                val apply = graphics.changeQuality(game)
                if (apply.exitCode != 0) {
                    result.error(
                        "apply_failed",
                        apply.message.ifBlank { "配置应用失败（${apply.exitCode}）" },
                        apply.exitCode
                    )
                    return
                }
            }
            // Observation is checked again because changeQuality suspends and the user may have
            // left the app in the meantime.
            if (!canObserveStatus()) {
                result.error("app_not_active", "配置处理已结束，请返回应用后启动游戏", null)
            } else {
                activity.startActivity(launchIntent)
                launchedStore.recordLaunchedGame(game.packageName)
                pushStatus()
                result.success(mapOf("applied" to game.needsGraphics, "launched" to true))
            }
        } finally {
            busy = false
            // With no Flutter listener attached, the controller is not kept after a launch.
            if (statusCallback == null) disconnectController()
        }
    }

    /**
     * Serves only games that don't need graphics, so no controller is used; the install state is
     * still refreshed before launching.
     */
    private fun launchPlainGame(call: MethodCall, result: Result) {
        val packageName = call.argument<String>("packageName") ?: ""
        val game = GameRegistry.find(packageName)
        when {
            game == null -> result.error("invalid_game", "请先选择支持的游戏", null)
            game.needsGraphics -> result.error("invalid_game", "该游戏需要通过画质服务启动", null)
            else -> {
                val gamePackage = game.packageName
                val launchIntent = activity.packageManager.getLaunchIntentForPackage(gamePackage)
                if (launchIntent == null) {
                    result.error("not_installed", "游戏未安装或无法启动", null)
                } else {
                    refreshInstallState()
                    activity.startActivity(launchIntent)
                    launchedStore.recordLaunchedGame(gamePackage)
                    pushStatus()
                    result.success(true)
                }
            }
        }
    }

    suspend fun installApk() {
        val apk = withContext(Dispatchers.IO) { ApkExtractor(this@GameGraphicsBridge).extract() }
        // The extraction suspends, so the bridge or activity may be gone by the time it returns;
        // then nothing is started.
        if (released || activity.isFinishing || activity.isDestroyed) return
        if (!canObserveStatus()) {
            observable = canObserve()
            return
        }
        // FileProvider resolves this authority against a provider declared with the same name and
        // throws if none matches.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.shizuku.apk",
            apk
        )
        activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The installer that opens the content URI needs this read grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }

    /**
     * On resume the install state is refreshed, which asks the manager for its binder; an install
     * that waited for the unknown-sources permission goes on once installs are allowed.
     */
    fun resume() {
        // Must be set before refreshInstallState, which returns at once while observing is false.
        observing = true
        refreshInstallState()
        if (installPermissionRequested && activity.packageManager.canRequestPackageInstalls()) {
            installPermissionRequested = false
            scope.launch { InstallerStateReporter(this@GameGraphicsBridge).run() }
        }
    }

    /**
     * All three conditions must hold; after release this is always false.
     */
    fun canObserveStatus() = !released && observing && canObserve()

    /**
     * Pushes happen only while something can use them: a listener, a running launch, a pending
     * permission request or an install waiting on observation.
     */
    fun needsStatusUpdates() =
        canObserveStatus() && (statusCallback != null || busy || permissionPending || observable)

    fun obtainController(): GraphicsController {
        // One controller is reused until disconnectController clears it.
        this.controller?.let { return it }
        val controller = GraphicsController(activity.applicationContext, EnabledCheck(0, this))
        this.controller = controller
        controller.listeners.add(listener)
        // The listener is called once with the current status, so a controller that starts in
        // PermissionRequired triggers a pending request and a push straight away.
        listener(controller.status)
        // Register the Shizuku callbacks only once per connector.
        val connector = controller.connector
        if (!connector.enabled) {
            connector.enabled = true
            // Shizuku's sticky variant also delivers a binder that has already been received, so a
            // controller created after the binder arrived still gets it.
            Shizuku.addBinderReceivedListenerSticky(connector.bindHandler)
            Shizuku.addBinderDeadListener(connector.deathHandler)
            Shizuku.addRequestPermissionResultListener(connector.retryHandler)
            connector.refreshStatus()
        }
        return controller
    }

    /**
     * Returns false while status can't be observed, even if Shizuku is installed;
     * getApplicationInfo throws for a missing package, which makes isSuccess false.
     */
    fun isShizukuInstalled(): Boolean {
        var installed = false
        if (canObserveStatus()) {
            installed = runCatching {
                activity.packageManager.getApplicationInfo("moe.shizuku.privileged.api", 0)
            }.isSuccess
        }
        return installed
    }

    fun pushStatus() {
        if (!needsStatusUpdates()) return
        // Failures to send are logged, not thrown, so a broken sink can't fail the caller.
        runCatching { statusCallback?.success(buildStatus()) }
            .exceptionOrNull()
            ?.let { Log.w("GameGraphicsBridge", "发送 Shizuku 状态失败", it) }
    }

    /**
     * NameNotFoundException leaves installation null, meaning Shizuku is absent; any other
     * exception records an error and returns without touching the connection.
     */
    fun refreshInstallState() {
        if (!canObserveStatus()) return
        errorMessage = null
        var installation: ManagerInstallation? = null
        try {
            val packageInfo = activity.packageManager.getPackageInfo("moe.shizuku.privileged.api", 0)
            installation = ManagerInstallation(packageInfo.firstInstallTime, packageInfo.lastUpdateTime)
        } catch (_: PackageManager.NameNotFoundException) {
        } catch (e: Exception) {
            errorMessage = "无法检查 Shizuku 安装状态，请重试"
            Log.w("GameGraphicsBridge", "前台安装状态查询失败", e)
            pushStatus()
            return
        }
        val previous = lastInstallInfo
        // Shizuku was removed or reinstalled: drop the stale connection and binder.
        if (installation == null || (previous != null && previous != installation)) {
            disconnectController()
            binderConnector.cancelPendingRequest()
            // Wrapped so a failure here can't stop the refresh.
            runCatching { Shizuku.onBinderReceived(null, binderConnector.context.packageName) }
        }
        lastInstallInfo = installation
        val installTime = installation?.firstInstallTime
        val prefs = launchedStore.preferences
        // The same preferences hold launched_games, so removing Shizuku or changing its
        // firstInstallTime also empties configuredPackages. For example, a stored 1000 and a new
        // 2000 clears everything and stores 2000.
        if (installTime == null) {
            prefs.edit().clear().apply()
        } else if (prefs.getLong("shizuku_install_time", -1L) != installTime) {
            prefs.edit().clear().putLong("shizuku_install_time", installTime).apply()
        }
        // After a (re)install the controller is obtained and the binder requested again; a failure
        // drops the controller and records the error.
        if (installation != null) {
            runCatching {
                obtainController().connector.refreshStatus()
                binderConnector.requestBinder()
            }.exceptionOrNull()?.let {
                errorMessage = "Shizuku 连接已失效，请重新连接"
                Log.w("GameGraphicsBridge", "刷新 Shizuku 状态失败", it)
                disconnectController()
            }
        }
        pushStatus()
    }

    /**
     * Acts only with a pending request, observable status and a controller in PermissionRequired;
     * the flag is cleared before the request so the listener's later callback won't ask twice.
     */
    fun requestShizukuPermission() {
        if (needsStatusUpdates() && permissionPending) {
            if (controller?.status?.state == ServiceState.PermissionRequired) {
                permissionPending = false
                runCatching { controller?.requestPermission() }
                    .exceptionOrNull()
                    ?.let {
                        errorMessage = "Shizuku 授权连接已失效，请重试"
                        Log.w("GameGraphicsBridge", "申请 Shizuku 权限失败", it)
                        pushStatus()
                    }
            }
        }
    }

    fun disconnectController() {
        val controller = this.controller
        // The field is cleared before close so nothing reached during close can get the dying
        // controller back from obtainController; removing the listener stops its status pushes.
        this.controller = null
        controller?.listeners?.remove(listener)
        // Close failures are logged only; the controller has already been detached.
        runCatching { controller?.close() }
            .exceptionOrNull()
            ?.let { Log.w("GameGraphicsBridge", "清理已失效的 Shizuku 连接", it) }
    }

    /**
     * The checks stop at the first false: not installed means not pinged, not running means
     * permission isn't checked. An error message outranks NotRunning and the permission states but
     * not NotInstalled. With permission granted, the state is the controller's own name, or
     * "Connecting" when there is no controller; ready requires that name to be "Ready".
     */
    fun buildStatus(): Map<String, Any?> {
        if (!canObserveStatus()) return cachedState
        val installed = isShizukuInstalled()
        val running = installed && runCatching { Shizuku.pingBinder() }.getOrDefault(false)
        val granted = running && runCatching {
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
        val state = when {
            !installed -> "NotInstalled"
            errorMessage != null -> "Error"
            !running -> "NotRunning"
            !granted -> if (controller?.status?.state == ServiceState.PermissionDenied) {
                "PermissionDenied"
            } else {
                "PermissionRequired"
            }
            else -> controller?.status?.state?.name ?: "Connecting"
        }
        // Sorted so the list order stays stable between pushes.
        val configured = (launchedStore.preferences.getStringSet("launched_games", emptySet()) ?: emptySet())
            .sorted()
        val ready = granted && state == "Ready"
        // The bridge's own error outranks the controller's, and no message is sent when Shizuku
        // isn't installed.
        val message = if (installed) errorMessage ?: controller?.status?.errorMessage else null
        val status = mapOf(
            "state" to state,
            "installed" to installed,
            "configuredPackages" to configured,
            "ready" to ready,
            "message" to message
        )
        cachedState = status
        return status
    }

    companion object {
        /**
         * Re-entry points of ResultContinuation and LaunchContinuation: each resumes its call with
         * the given continuation. A launch re-entered without its call, result or controller does
         * nothing.
         */
        @JvmStatic
        fun installApk(owner: GameGraphicsBridge, continuation: Continuation<Unit>): Any? =
            suspend { owner.installApk() }.startCoroutineUninterceptedOrReturn(continuation)

        @JvmStatic
        fun launchGame(
            owner: GameGraphicsBridge,
            call: MethodCall?,
            result: Result?,
            graphics: GraphicsController?,
            continuation: Continuation<Unit>,
        ): Any? = suspend {
            if (call != null && result != null && graphics != null) owner.launchGame(call, result, graphics)
        }.startCoroutineUninterceptedOrReturn(continuation)
    }
}
