/*
 * Owns one privileged-service connector, built on the application context with a callback that
 * points back at this controller, and two game graphics executors that share it and a
 * launched-games store. changeQuality picks the executor for the game and copies its command
 * result into a GraphicsOperationResult. refreshStatus runs ordered checks and reports through the
 * connector's callback. close unregisters the connector's service listeners and unbinds it, and
 * acts only while the connector is enabled.
 */
package graphics

import callbacks.ControllerCallback

import app.dalranex.EnabledCheck
import app.dalranex.LaunchedGamesStore

import executors.ArenaBreakoutGraphics
import executors.PeaceEliteGraphics

import gameconfig.SupportedGame

import model.CommandResult

import rikka.shizuku.Shizuku

import android.content.Context
import android.os.RemoteException

import com.ralvaro.gamegraphics.shizuku.PrivilegedServiceManager

import java.io.Closeable
import java.util.concurrent.CopyOnWriteArraySet

class GraphicsController(
    context: Context,
    enabled: EnabledCheck,
) : Closeable {
    /**
     * A copy-on-write set lets callers iterate while others add or remove entries, at the cost of
     * copying the set on each change.
     */
    val listeners = CopyOnWriteArraySet<Any>()

    /**
     * Volatile so a status assigned on one thread is seen by readers on other threads.
     */
    @Volatile
    var status = ServiceStatus(ServiceState.NotRunning, null)

    val connector = PrivilegedServiceManager(
        context.applicationContext,
        enabled,
        ControllerCallback(this, 1),
    )
    /**
     * Both games' graphics share this store and the same connector.
     */
    private val gamesStore = LaunchedGamesStore(context.applicationContext, 1)
    val arenaBreakoutGraphics = ArenaBreakoutGraphics(
        connector,
        gamesStore,
    )
    val peaceEliteGraphics = PeaceEliteGraphics(
        connector,
        gamesStore,
    )

    suspend fun changeQuality(game: SupportedGame): GraphicsOperationResult {
        // Only two games support changing the quality; the rest report exit code 95
        val result = when (game) {
            SupportedGame.PeaceElite -> peaceEliteGraphics.applyQuality()
            SupportedGame.ArenaBreakout -> arenaBreakoutGraphics.applyQuality()
            else -> CommandResult(95, "暂不支持修改 ${game.displayName} 的画质")
        }
        // The executors' exit code and message are copied unchanged, so the 95 code reaches
        // callers as is.
        return GraphicsOperationResult(result.exitCode, result.message)
    }

    fun requestPermission() {
        // The request code is a fixed constant, so a permission result can be matched to this
        // request.
        Shizuku.requestPermission(PERMISSION_REQUEST_CODE)
    }

    override fun close() {
        // Clearing enabled first makes a second close do nothing. Unbind errors are discarded by
        // runCatching, and the service reference is cleared whether or not unbinding succeeded.
        if (connector.enabled) {
            connector.enabled = false
            // Unregister the connector's listeners from the service client
            Shizuku.removeBinderReceivedListener(connector.bindHandler)
            Shizuku.removeBinderDeadListener(connector.deathHandler)
            Shizuku.removeRequestPermissionResultListener(connector.retryHandler)
            // Ask the service to remove the bound user service
            if (connector.service != null) {
                runCatching {
                    try {
                        Shizuku.unbindUserService(connector.serviceArgs, connector.connection, true)
                    } catch (e: RemoteException) {
                        throw RuntimeException(e)
                    }
                }
            }
            connector.service = null
        }
    }

    fun refreshStatus() {
        // Checks run in order: disabled or a false enabled check gives no report, then not
        // installed, then a failed or throwing ping reports NotRunning, then a failing version
        // call reports Error with its message; when all pass, no callback is made here.
        if (connector.enabled && connector.enabledCheck.invoke()) {
            val installed = connector.isInstalled()
            val callback = connector.callback
            if (!installed) {
                callback.invoke(ServiceState.NotInstalled, null)
            } else {
                val running = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
                if (!running) {
                    callback.invoke(ServiceState.NotRunning, null)
                } else {
                    // Probe the running service; a failure is reported as an error state
                    val failure = runCatching {
                        try {
                            Shizuku.getVersion()
                        } catch (e: RemoteException) {
                            throw RuntimeException(e)
                        }
                    }.exceptionOrNull()
                    if (failure != null) {
                        callback.invoke(ServiceState.Error, failure.message)
                    }
                }
            }
        }
    }

    private companion object {
        const val PERMISSION_REQUEST_CODE = 1
    }
}
