/*
 * Tests two config helpers on plain bytes. GraphicsConfigPatcher rewrites an ini file, placing
 * marked unlock lines in the UserCustom DeviceProfile section. EncryptedConfigs encrypts and
 * decrypts game configs, merges ini sections and adds console variables. Malformed input is
 * expected to fail with IllegalArgumentException and a fixed message.
 */
package config

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigRulesTest {
    /**
     * Builds a +CVars= line from an encoded console variable, the form the patched section holds.
     */
    private fun cvar(line: String) = "+CVars=${GraphicsConfigPatcher.encodeCVar(line)}"

    private fun rewrite(text: String) = GraphicsConfigPatcher.rewrite(text.toByteArray()).toString(Charsets.UTF_8)

    @Test
    fun userCustomSectionLosesItsQualityLinesAndKeepsItsLineEndings() {
        // CRLF input: the marker block uses \n inside, but the line after END keeps its \r\n.
        // UserQualitySetting and TCQualityGrade go, while ShadowQuality stays after the block.
        val result = rewrite("[UserCustom DeviceProfile]\r\n${cvar("r.UserQualitySetting=1")}\r\n${cvar("r.TCQualityGrade=1")}\r\n${cvar("r.ShadowQuality=0")}\r\n[Next]\r\nx=1\r\n")
        assertTrue(result.startsWith("[UserCustom DeviceProfile]\r\n; SAMPLESDK_GRAPHICS_UNLOCK_BEGIN\n"))
        assertTrue(result.endsWith("; SAMPLESDK_GRAPHICS_UNLOCK_END\r\n${cvar("r.ShadowQuality=0")}\r\n[Next]\r\nx=1\r\n"))
        // Only the copy preceded by \r\n is checked here, unlike the next line, which checks the
        // text anywhere.
        assertFalse(result.contains("\r\n${cvar("r.UserQualitySetting=1")}"))
        assertFalse(result.contains(cvar("r.TCQualityGrade=1")))
        assertTrue(GraphicsConfigPatcher.hasUnlockLines(result.toByteArray()))
    }

    @Test
    fun missingSectionIsAppendedAndAFinishedFileIsLeftAlone() {
        // The input has no final newline, so one is added after "x=1" before the new section.
        val result = rewrite("[Other]\nx=1")
        assertTrue(result.startsWith("[Other]\nx=1\n[UserCustom DeviceProfile]\n; SAMPLESDK_GRAPHICS_UNLOCK_BEGIN\n"))
        val withoutMarkers = result.lines().filterNot { it.startsWith("; SAMPLESDK") }.joinToString("\n").toByteArray()
        // With the unlock lines present but the markers removed, rewrite hands back the same array
        // instance.
        assertSame(withoutMarkers, GraphicsConfigPatcher.rewrite(withoutMarkers))
    }

    @Test
    fun markersOutOfOrderAreRefused() {
        // END before BEGIN is refused rather than rewritten.
        val reversed = "; SAMPLESDK_GRAPHICS_UNLOCK_END\n; SAMPLESDK_GRAPHICS_UNLOCK_BEGIN\n".toByteArray()
        assertEquals("检测到不完整的画质配置标记，请先恢复备份", assertThrows(IllegalArgumentException::class.java) { GraphicsConfigPatcher.rewrite(reversed) }.message)
    }

    @Test
    fun encryptedFilesRoundTripAndBadLengthsAreRefused() {
        val plain = "[CustomGameSetting]\nFrameRateLevel=4\n1234".toByteArray()
        val encrypted = EncryptedConfigs.encrypt(plain)
        // The 41 plain bytes come out as 56 encrypted bytes, written as 8 + 48.
        assertEquals(8 + 48, encrypted.size)
        assertArrayEquals(plain, EncryptedConfigs.decrypt(encrypted))
        assertEquals("暗区配置密文长度无效", assertThrows(IllegalArgumentException::class.java) { EncryptedConfigs.decrypt(encrypted.copyOf(encrypted.size - 1)) }.message)
        // Truncating by one byte gives the first message; setting byte 5, inside the first 8,
        // gives the second.
        val tooLong = encrypted.copyOf().also { it[5] = 1 }
        assertEquals("暗区配置明文长度无效", assertThrows(IllegalArgumentException::class.java) { EncryptedConfigs.decrypt(tooLong) }.message)
    }

    @Test
    fun sectionMergeKeepsTheLastDuplicateAndAddsMissingKeys() {
        val merged = EncryptedConfigs.mergeSection(
            "[S]\nFrameRateLevel=1\na=1\nFrameRateLevel=2\n\n[T]\nGraphcisQualityLevel=0\n",
            "[S]",
            "missing",
            EncryptedConfigs.defaultGameSettings,
        )
        // The two FrameRateLevel lines in [S] are dropped and the key is re-added at the end as 6,
        // GraphcisQualityLevel is added as 4, and [T] is untouched.
        assertEquals("[S]\na=1\nFrameRateLevel=6\nGraphcisQualityLevel=4\n\n[T]\nGraphcisQualityLevel=0\n", merged)
        assertTrue(EncryptedConfigs.isGameSettingsValid(EncryptedConfigs.encrypt("[CustomGameSetting]\nGraphcisQualityLevel=4\nFrameRateLevel=4\n".toByteArray())))
        // One FrameRateLevel=4 passes; FrameRateLevel=6 written twice fails.
        assertFalse(EncryptedConfigs.isGameSettingsValid(EncryptedConfigs.encrypt("[CustomGameSetting]\nGraphcisQualityLevel=4\nFrameRateLevel=6\nFrameRateLevel=6\n".toByteArray())))
    }

    @Test
    fun consoleVariablesGetTheirOwnSectionWhenMissing() {
        val unlocked = EncryptedConfigs.applyGraphicsUnlock(EncryptedConfigs.encrypt("[Core]\nx=1\n\n".toByteArray()))
        val text = EncryptedConfigs.decrypt(unlocked).toString(Charsets.UTF_8)
        // With no ConsoleVariables section, one is appended after the blank line, inside SZKSDK
        // markers, not the SAMPLESDK ones above, starting with t.MaxFPS=120.
        assertTrue(text.startsWith("[Core]\nx=1\n\n[ConsoleVariables]\n; SZKSDK_GRAPHICS_UNLOCK_BEGIN\nt.MaxFPS=120\n"))
        assertTrue(EncryptedConfigs.isConsoleVariablesApplied(unlocked))
        // 0xC3 begins a two-byte UTF-8 sequence, but 0x28 is not a continuation byte, so these
        // bytes are not valid UTF-8.
        val notUtf8 = EncryptedConfigs.encrypt(byteArrayOf(0xC3.toByte(), 0x28))
        assertEquals("暗区配置不是受支持的文本格式", assertThrows(IllegalArgumentException::class.java) { EncryptedConfigs.applyGraphicsUnlock(notUtf8) }.message)
    }
}
