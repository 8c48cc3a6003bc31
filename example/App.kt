package example

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.core.content.FileProvider
import com.lengmou.hzzhmotz.CrosshairOverlayService
import com.lengmou.hzzhmotz.MainActivity
import com.lengmou.hzzhmotz.SplashActivity
import config.EncryptedConfigs
import config.GraphicsConfigPatcher
import executors.gameFiles
import gameconfig.SupportedGame
import io.flutter.plugin.common.MethodCall
import moe.shizuku.manager.ShizukuStandIn
import org.robolectric.Robolectric
import rikka.shizuku.Shizuku
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * Plays the host's part around the app under Robolectric: the launcher that starts it, the device
 * it runs on (the Shizuku manager, the games, their config files, the overlay permission) and the
 * Dart side that talks to it over the channels.
 */
class App {
    /** What the app sent on the event channels, in order: (channel, event). */
    val events = mutableListOf<Pair<String, Any?>>()
    var onEvent: (String, Any?) -> Unit = { _, _ -> }
    lateinit var main: ActivityController<MainActivity>
    var overlayService: ServiceController<CrosshairOverlayService>? = null
    private var startId = 0
    val activity: MainActivity get() = main.get()
    val context: Context get() = RuntimeEnvironment.getApplication()
    private val dart get() = activity.flutterEngine.dartSide

    init {
        // Robolectric keeps static state from one run to the next in the same process: the
        // stand-in's server, the Shizuku client's binder, the app's cached game list and
        // FileProvider's roots (each run has its own cache folder) start afresh.
        ShizukuStandIn.server.stop()
        ShizukuStandIn.server.permission = ShizukuStandIn.Permission.NOT_ASKED
        ShizukuStandIn.server.prompts = 0
        Shizuku.onBinderReceived(null, context.packageName)
        MainActivity.cachedGames = null
        CrosshairOverlayService.running = false
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /** Starts SplashActivity as the launcher does, follows it to MainActivity and listens. */
    fun launch(): App {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle(SPLASH_MILLIS)
        val next = shadowOf(splash.get()).nextStartedActivity ?: error("SplashActivity opened nothing")
        main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        // The splash finished itself; the system destroys it.
        splash.close()
        for (channel in listOf(STATUS, CROSSHAIR_STATE)) {
            dart.setMessageHandler(channel) { event, _ ->
                events.add(channel to event)
                onEvent(channel, event)
            }
            call(channel, "listen")
        }
        return this
    }

    /**
     * Ends the run as the system does: the activity is destroyed, which releases the bridge, and
     * what that posted runs (such as the Shizuku client forgetting its user service).
     */
    fun close() {
        if (::main.isInitialized) main.close()
        overlayService?.destroy()
        idle()
    }

    /** Runs the main thread, while work on other threads goes on, until what is awaited holds. */
    fun until(awaited: String, holds: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!holds()) {
            check(System.currentTimeMillis() < deadline) { "no $awaited" }
            idle()
            Thread.sleep(2)
        }
    }

    /** Runs what the main thread has due, and moves the clock on by millis first. */
    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /**
     * Sends a method call as Dart does and waits for the reply: [result] on success,
     * [code, message, details] on error, null when not implemented.
     */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? =
        send(channel, method, arguments).await()

    /** Sends a method call as Dart does; await() waits for its reply. */
    fun send(channel: String, method: String, arguments: Map<String, Any?>? = null) = Pending().also { pending ->
        dart.send(channel, MethodCall(method, arguments)) { pending.reply = it }
    }

    inner class Pending {
        var reply: Any? = NO_REPLY

        fun await(): Any? {
            until("a reply") { reply !== NO_REPLY }
            idle()
            runServices()
            return reply
        }
    }


    /**
     * The system's part for the overlay service: runs each start that the app asked for, waiting
     * for the state it then publishes, and destroys the service once it stopped itself.
     */
    fun runServices() {
        while (true) {
            val intent = shadowOf(context as Application).nextStartedService ?: break
            val controller = overlayService
                ?: Robolectric.buildService(CrosshairOverlayService::class.java, intent).create().also { overlayService = it }
            val published = events.size
            controller.withIntent(intent).startCommand(0, ++startId)
            until("the overlay's state") { events.subList(published, events.size).any { it.first == CROSSHAIR_STATE } }
        }
        overlayService?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
            it.destroy()
            overlayService = null
        }
    }

    fun consent(on: Boolean) {
        context.getSharedPreferences(MainActivity.CONSENT_PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean(MainActivity.CONSENT_KEY, on).commit()
    }

    fun manager(on: Boolean) = if (on) ShizukuStandIn.install(context) else ShizukuStandIn.uninstall(context)

    fun server(on: Boolean) {
        if (on) ShizukuStandIn.server.start() else ShizukuStandIn.server.stop()
        idle()
    }

    fun permission(permission: ShizukuStandIn.Permission) {
        ShizukuStandIn.server.setPermission(permission)
        idle()
    }

    fun overlay(on: Boolean) = ShadowSettings.setCanDrawOverlays(on)

    fun installs(on: Boolean) = shadowOf(context.packageManager).setCanRequestPackageInstalls(on)

    /** Installs or removes every supported game, each with a launcher activity. */
    fun games(on: Boolean) {
        val packages = shadowOf(context.packageManager)
        for (game in SupportedGame.entries) {
            val launcher = ComponentName(game.packageName, "${game.packageName}.LaunchActivity")
            if (!on) {
                packages.removeActivity(launcher)
                packages.removePackage(game.packageName)
                continue
            }
            packages.installPackage(PackageInfo().apply {
                packageName = game.packageName
                applicationInfo = ApplicationInfo().apply {
                    packageName = game.packageName
                    nonLocalizedLabel = " ${game.displayName} "
                }
            })
            packages.addActivityIfNotPresent(launcher)
            packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /** Places the config files of the two games whose graphics the app changes, or removes them. */
    fun configs(on: Boolean) {
        for ((file, content) in configFiles()) {
            if (on) file.apply { parentFile!!.mkdirs() }.writeBytes(content) else file.delete()
        }
    }

    companion object {
        const val APP = MainActivity.APP_CHANNEL
        const val GRAPHICS = "sdhzotz/game_graphics"
        const val STATUS = "sdhzotz/game_graphics/status"
        const val CROSSHAIR = MainActivity.CROSSHAIR_CHANNEL
        const val CROSSHAIR_STATE = MainActivity.CROSSHAIR_STATE_CHANNEL
        const val SPLASH_MILLIS = 1200L
        private val NO_REPLY = Any()

        val peaceEliteConfig get() =
            File(gameFiles(SupportedGame.PeaceElite), "UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/UserCustom.ini")
        val arenaConfigs get() =
            File(gameFiles(SupportedGame.ArenaBreakout), "UE4Game/UAGame/UAGame/Saved/Config/Android").let { folder ->
                listOf("Engine.ini", "GameUserSettings.ini", "UserSettings.ini").map { File(folder, it) }
            }

        /** A game's own files, as a game writes them before any change. */
        fun configFiles(): List<Pair<File, ByteArray>> {
            val cvar = { line: String -> "+CVars=${GraphicsConfigPatcher.encodeCVar(line)}" }
            val userCustom = "[UserCustom DeviceProfile]\n${cvar("r.UserQualitySetting=1")}\n${cvar("r.UserShadowSwitch=0")}\n[BackUp DeviceProfile]\n+CVars=0B\n"
            val (engine, gameSettings, userSettings) = arenaConfigs
            return listOf(
                peaceEliteConfig to userCustom.toByteArray(),
                engine to EncryptedConfigs.encrypt("[Core.System]\nPaths=../../Content\n\n[ConsoleVariables]\nr.VSync=1\nt.MaxFPS=60\n".toByteArray()),
                gameSettings to EncryptedConfigs.encrypt("[CustomGameSetting]\nGraphcisQualityLevel=2\nFrameRateLevel=3\n".toByteArray()),
                userSettings to EncryptedConfigs.encrypt("\uFEFF[GraphicSettings]\r\nGraphcisQualityLevel=1\r\n".toByteArray(Charsets.UTF_16LE)),
            )
        }
    }
}
