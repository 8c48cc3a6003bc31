package executors

import app.dalranex.LaunchedGamesStore
import com.ralvaro.gamegraphics.shizuku.PrivilegedServiceManager
import config.EncryptedConfigs
import gameconfig.SupportedGame
import model.CommandResult
import java.io.File

/**
 * Unlocks 暗区突围's graphics in its three encrypted config files.
 */
class ArenaBreakoutGraphics(
    val connector: PrivilegedServiceManager,
    val store: LaunchedGamesStore,
) {
    suspend fun applyQuality(): CommandResult = applySteps {
        val folder = File(gameFiles(SupportedGame.ArenaBreakout), "UE4Game/UAGame/UAGame/Saved/Config/Android")
        val engine = File(folder, "Engine.ini").path
        val gameSettings = File(folder, "GameUserSettings.ini").path
        val userSettings = File(folder, "UserSettings.ini").path
        // Every file is patched and checked before any is written, so a refused file leaves all
        // three as they were.
        val patched = linkedMapOf(
            engine to verified(EncryptedConfigs.applyGraphicsUnlock(connector.read(engine)), "暗区画质配置", EncryptedConfigs::isConsoleVariablesApplied),
            gameSettings to verified(EncryptedConfigs.applyGameSettings(connector.read(gameSettings)), "暗区游戏设置", EncryptedConfigs::isGameSettingsValid),
            userSettings to verified(EncryptedConfigs.applyUserSettings(connector.read(userSettings)), "暗区用户配置", EncryptedConfigs::isGraphicSettingsDefault),
        )
        patched.forEach { (path, content) ->
            connector.backup(path)
            connector.write(path, content)
        }
    }
}
