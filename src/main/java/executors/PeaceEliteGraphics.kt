/*
 * Reads UserCustom.ini through the privileged service and rewrites it. The result is checked with
 * hasUnlockLines, and the file is backed up and written only when its bytes changed. applySteps
 * turns a failed read, check, backup or write into the CommandResult that is returned.
 */
package executors

import app.dalranex.LaunchedGamesStore
import com.ralvaro.gamegraphics.shizuku.PrivilegedServiceManager
import config.GraphicsConfigPatcher
import gameconfig.SupportedGame
import model.CommandResult
import java.io.File

/**
 * Writes the graphics unlock block into 和平精英's UserCustom.ini.
 */
class PeaceEliteGraphics(
    val connector: PrivilegedServiceManager,
    val store: LaunchedGamesStore,
) {
    suspend fun applyQuality(): CommandResult = applySteps {
        val path = File(
            gameFiles(SupportedGame.PeaceElite),
            "UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android/UserCustom.ini",
        ).path
        val original = connector.read(path)
        val patched = verified(GraphicsConfigPatcher.rewrite(original), "和平精英画质配置", GraphicsConfigPatcher::hasUnlockLines)
        // An unchanged file is left alone.
        if (!patched.contentEquals(original)) {
            // The backup comes first, so the .bak copy holds the bytes from before the first
            // change.
            connector.backup(path)
            connector.write(path, patched)
        }
    }
}
