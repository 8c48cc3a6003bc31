/*
 * Robolectric tests for the graphics channel. Each test begins with the Shizuku manager installed,
 * its server running, permission granted, and the games and their config files present. The tests
 * cover the patching of each game's files, the .bak copies, repeated applies that add nothing,
 * patcher refusals and their messages, requests that cannot run, and launching a game after
 * applying. Files are checked directly on disk; Arena Breakout's files are decrypted with
 * EncryptedConfigs first.
 */
package com.lengmou.hzzhmotz

import config.EncryptedConfigs
import example.App
import moe.shizuku.manager.ShizukuStandIn.Permission
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GameGraphicsTest {
    private lateinit var app: App
    /**
     * Requests identify the game only by its packageName argument.
     */
    private val peaceElite = mapOf("packageName" to "com.tencent.tmgp.pubgmhd")
    private val arena = mapOf("packageName" to "com.tencent.mf.uam")

    @Before
    fun start() {
        app = App()
        app.consent(true)
        app.manager(true)
        app.server(true)
        app.permission(Permission.GRANTED)
        app.games(true)
        app.configs(true)
        app.launch()
    }

    @After
    fun close() = app.close()

    private fun call(method: String, arguments: Map<String, Any?>) = app.call(App.GRAPHICS, method, arguments)

    /**
     * Uses the same path.bak naming as the backup step, so tests can compare a backup against the
     * original bytes.
     */
    private fun File.backup() = File("$path.bak")

    private fun decrypted(file: File) = EncryptedConfigs.decrypt(file.readBytes())

    @Test
    fun peaceEliteGetsOneUnlockBlockAndKeepsItsOriginal() {
        val original = App.peaceEliteConfig.readBytes()
        assertEquals(listOf(true), call("changeGraphicsSettings", peaceElite))
        val changed = App.peaceEliteConfig.readText()
        // Splitting on the marker and subtracting one counts its occurrences: one block gives two
        // pieces, so 1.
        assertEquals(1, changed.split("; SAMPLESDK_GRAPHICS_UNLOCK_BEGIN").size - 1)
        assertTrue(changed.contains("[BackUp DeviceProfile]\n+CVars=0B\n"))
        // The backup must hold the bytes from before the change, not the patched ones.
        assertArrayEquals(original, App.peaceEliteConfig.backup().readBytes())
        assertEquals(listOf(true), call("changeQuality", peaceElite))
        // The second apply produces the same text, so the file is not rewritten and no second
        // block appears.
        assertEquals(changed, App.peaceEliteConfig.readText())
    }

    @Test
    fun arenaBreakoutUnlocksItsThreeEncryptedFiles() {
        // arenaConfigs lists engine, game settings and user settings in that order.
        val (engine, gameSettings, userSettings) = App.arenaConfigs
        val original = engine.readBytes()
        assertEquals(listOf(true), call("changeQuality", arena))
        assertTrue(EncryptedConfigs.isConsoleVariablesApplied(engine.readBytes()))
        assertTrue(EncryptedConfigs.isGameSettingsValid(gameSettings.readBytes()))
        assertTrue(EncryptedConfigs.isGraphicSettingsDefault(userSettings.readBytes()))
        // The user settings stay UTF-16LE, and the game's other sections stay in place.
        assertEquals("\uFEFF[GraphicSettings]\r\nGraphcisQualityLevel=4\r\nFrameRateLevel=6\r\n", decrypted(userSettings).toString(Charsets.UTF_16LE))
        assertTrue(decrypted(engine).toString(Charsets.UTF_8).startsWith("[Core.System]\nPaths=../../Content\n"))
        // The engine's backup keeps the original encrypted bytes exactly.
        assertArrayEquals(original, engine.backup().readBytes())
        assertEquals(listOf(true), call("changeGraphicsSettings", arena))
        // Applying again still leaves exactly one unlock block in the decrypted engine file.
        assertEquals(1, decrypted(engine).toString(Charsets.UTF_8).split("SZKSDK_GRAPHICS_UNLOCK_BEGIN").size - 1)
    }

    @Test
    fun refusedFilesAnswerApplyFailedWithThePatchersMessage() {
        // A begin marker without its end is refused. The answer carries the patcher's message and
        // exit code 1.
        App.peaceEliteConfig.writeText("[UserCustom DeviceProfile]\n; SAMPLESDK_GRAPHICS_UNLOCK_BEGIN\n")
        assertEquals(listOf("apply_failed", "检测到不完整的画质配置标记，请先恢复备份", 1), call("changeQuality", peaceElite))
        val (engine, gameSettings, _) = App.arenaConfigs
        val engineBefore = engine.readBytes()
        // A game settings file without [CustomGameSetting] is refused. The engine file stays
        // untouched because all three files are verified before any is written.
        gameSettings.writeBytes(EncryptedConfigs.encrypt("[Other]\nFrameRateLevel=3\n".toByteArray()))
        assertEquals(listOf("apply_failed", "暗区游戏设置缺少 [CustomGameSetting]", 1), call("changeQuality", arena))
        // Nothing is written while any of the three files is refused.
        assertArrayEquals(engineBefore, engine.readBytes())
        // Eight bytes that do not form a valid encryption header are refused with the header
        // message.
        engine.writeBytes(byteArrayOf(1, 2, 3, 4, 0, 0, 0, 0))
        assertEquals(listOf("apply_failed", "暗区配置加密头无效，可能与当前游戏版本不兼容", 1), call("changeQuality", arena))
        engine.delete()
        // With the engine file deleted the read itself fails; only the code is checked, because
        // the text comes from the service's exception.
        assertEquals("apply_failed", (call("changeQuality", arena) as List<*>)[0])
    }

    @Test
    fun requestsThatCannotApply() {
        // A game that needs no graphics change is refused; the answer carries the game's display
        // name and 95 as the code.
        assertEquals(listOf("apply_failed", "暂不支持修改 王者荣耀 的画质", 95), call("changeQuality", mapOf("packageName" to "com.tencent.tmgp.sgame")))
        // An unknown package answers invalid_game.
        assertEquals("invalid_game", (call("changeQuality", mapOf("packageName" to "com.example.none")) as List<*>)[0])
        // Once the server stops, both a graphics change and a launch answer not_ready.
        app.server(false)
        assertEquals("not_ready", (call("changeGraphicsSettings", peaceElite) as List<*>)[0])
        assertEquals("not_ready", (call("launchGame", arena) as List<*>)[0])
    }

    @Test
    fun launchAppliesThenStartsTheGameAndIsBusyMeanwhile() {
        // send returns at once, so another request arrives while the launch is still applying;
        // that request answers busy.
        val launch = app.send(App.GRAPHICS, "launchGame", arena)
        assertEquals("busy", (call("changeQuality", peaceElite) as List<*>)[0])
        assertEquals(listOf(mapOf("applied" to true, "launched" to true)), launch.await())
        assertEquals("com.tencent.mf.uam", shadowOf(app.activity).nextStartedActivity.component!!.packageName)
        assertTrue(EncryptedConfigs.isConsoleVariablesApplied(App.arenaConfigs[0].readBytes()))
        @Suppress("UNCHECKED_CAST")
        val status = (call("getStatus", emptyMap()) as List<Map<String, Any?>>)[0]
        // After a successful apply, getStatus lists the game's package among the configured ones.
        assertEquals(listOf("com.tencent.mf.uam"), status["configuredPackages"])
    }

    @Test
    fun applyAndLaunchDoesTheSame() {
        // applyAndLaunch answers the same applied/launched map as launchGame.
        assertEquals(listOf(mapOf("applied" to true, "launched" to true)), call("applyAndLaunch", peaceElite))
        assertEquals("com.tencent.tmgp.pubgmhd", shadowOf(app.activity).nextStartedActivity.component!!.packageName)
        assertTrue(App.peaceEliteConfig.readText().contains("SAMPLESDK_GRAPHICS_UNLOCK_END"))
    }
}
