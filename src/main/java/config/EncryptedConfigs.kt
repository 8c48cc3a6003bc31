/*
 * Reads and rewrites encrypted INI-style settings files. decrypt checks a magic header and a
 * length prefix and runs BlockCipher over the body; the text is then split into lines and a
 * bracketed section is found. Keys from the default lists are checked or forced, and encrypt packs
 * the result again. The is* checks only report whether a section already holds the expected lines,
 * and they turn any failure into false. The apply* methods throw on malformed input and return
 * newly encrypted bytes.
 */
package config

import java.io.ByteArrayOutputStream

object EncryptedConfigs {
    val MAGIC = byteArrayOf(0x1B, 0x01, 0x55.toByte(), 0x45.toByte())
    val KEY = hexToBytes("0d46cb870b4b4c4d30b3f072da5c1d1c")
    val defaultConsoleVariables = listOf(
        "t.MaxFPS=120",
        "r.VSync=0",
        "r.MobileContentScaleFactor=1.5",
        "r.UamForceScreenPercentage=100",
        "sg.ResolutionQuality=100",
        "sg.ViewDistanceQuality=3",
        "sg.AntiAliasingQuality=3",
        "sg.ShadowQuality=3",
        "sg.PostProcessQuality=3",
        "sg.TextureQuality=3",
        "sg.EffectsQuality=3",
        "sg.FoliageQuality=3",
        "sg.ShadingQuality=3",
        "r.MaxAnisotropy=16"
    )
    /**
     * Each entry cut to its key plus '=', e.g. "r.VSync=0" becomes "r.VSync=". These prefixes find
     * existing lines whatever their value.
     */
    val consoleVariableKeys = ArrayList<String>(defaultConsoleVariables.size).apply {
        defaultConsoleVariables.forEach { add("${it.substringBefore('=')}=") }
    }
    val defaultGameSettings = listOf("GraphcisQualityLevel=4", "FrameRateLevel=6")
    /**
     * Accepted FrameRateLevel lines for isGameSettingsValid, so a value of 4 passes there even
     * though applyGameSettings writes 6.
     */
    val frameRateKeys = setOf("FrameRateLevel=4", "FrameRateLevel=6")
    /**
     * True only when, for every default console variable, the last matching line in the section
     * equals the default exactly. A later "t.MaxFPS=60" overrides an earlier correct line because
     * the map keeps the last assignment.
     */
    fun isConsoleVariablesApplied(encrypted: ByteArray): Boolean = runCatching {
        val section = extractConsoleSection(decrypt(encrypted).toString(Charsets.UTF_8)) ?: return false
        val values = linkedMapOf<String, String>()
        section.lines().forEach { line ->
            val trimmed = line.trim()
            val key = consoleVariableKeys.firstOrNull(trimmed::startsWith) ?: return@forEach
            values[key] = trimmed
        }
        defaultConsoleVariables.all { values[it.substringBefore('=') + '='] == it }
    }.getOrDefault(false)
    /**
     * Needs exactly one GraphcisQualityLevel line equal to the first default and exactly one
     * FrameRateLevel line from frameRateKeys. Zero or duplicate lines fail.
     */
    fun isGameSettingsValid(encrypted: ByteArray): Boolean = runCatching {
        val section = extractSection(decrypt(encrypted).toString(Charsets.UTF_8), "[CustomGameSetting]") ?: return false
        section.containsSingleMatch("GraphcisQualityLevel=", setOf(defaultGameSettings.first())) &&
            section.containsSingleMatch("FrameRateLevel=", frameRateKeys)
    }.getOrDefault(false)
    /**
     * The file may be UTF-16LE, via decodeText, and each default must appear exactly once with its
     * exact value, so FrameRateLevel=4 fails here.
     */
    fun isGraphicSettingsDefault(encrypted: ByteArray): Boolean = runCatching {
        val section = extractSection(decodeText(decrypt(encrypted)).text, "[GraphicSettings]") ?: return false
        defaultGameSettings.all { value ->
            val key = value.substringBefore('=') + '='
            section.map(String::trim).filter { it.startsWith(key) } == listOf(value)
        }
    }.getOrDefault(false)
    fun applyGraphicsUnlock(encrypted: ByteArray): ByteArray {
        val decryptedBytes = decrypt(encrypted)
        val text = decryptedBytes.toString(Charsets.UTF_8)
        // Invalid UTF-8 is replaced during decoding, so re-encoding would differ; this rejects
        // such content instead of silently corrupting it.
        require(text.toByteArray(Charsets.UTF_8).contentEquals(decryptedBytes)) {
            "暗区配置不是受支持的文本格式"
        }
        // CRLF is used for the whole output if any line has it, otherwise LF.
        val lineEnding = if (text.contains("\r\n")) "\r\n" else "\n"
        val lines = text.lines().toMutableList()
        val begin = lines.indexOfFirst { it.trim() == "; SZKSDK_GRAPHICS_UNLOCK_BEGIN" }
        val end = lines.indexOfFirst { it.trim() == "; SZKSDK_GRAPHICS_UNLOCK_END" }
        // Both markers must be absent, or both present with END after BEGIN. A lone or reversed
        // marker throws instead of guessing what to remove.
        require((begin < 0) == (end < 0) && (begin < 0 || end > begin)) {
            "检测到不完整的暗区画质配置标记，请先恢复备份"
        }
        // Removes an earlier block with both markers so repeated calls don't stack blocks.
        if (begin >= 0) lines.subList(begin, end + 1).clear()
        val consoleHeader = lines.indexOfFirst { it.trim() == "[ConsoleVariables]" }
        // With no section, trailing empty lines are trimmed, one blank separator is added if text
        // remains, and a new section is appended at the end.
        if (consoleHeader < 0) {
            while (lines.lastOrNull()?.isEmpty() == true) lines.removeAt(lines.lastIndex)
            if (lines.isNotEmpty()) lines.add("")
            lines.add("[ConsoleVariables]")
            lines.add("; SZKSDK_GRAPHICS_UNLOCK_BEGIN")
            lines.addAll(defaultConsoleVariables)
            lines.add("; SZKSDK_GRAPHICS_UNLOCK_END")
            // Joining, trimming all trailing line breaks and adding one lineEnding leaves exactly
            // one final newline.
            return encrypt((lines.joinToString(lineEnding).trimEnd('\r', '\n') + lineEnding).toByteArray(Charsets.UTF_8))
        }
        val sectionStart = consoleHeader + 1
        var sectionEnd = sectionStart
        while (sectionEnd < lines.size && !lines[sectionEnd].isSectionHeader()) sectionEnd++
        for (index in sectionEnd - 1 downTo sectionStart) {
            if (consoleVariableKeys.any(lines[index].trim()::startsWith)) lines.removeAt(index)
        }
        var writeIndex = sectionStart
        // The section end is recomputed because removals shrank it. Trailing blank lines are then
        // deleted, so the block follows the last kept entry directly.
        while (writeIndex < lines.size && !lines[writeIndex].isSectionHeader()) writeIndex++
        while (writeIndex > sectionStart && lines[writeIndex - 1].isBlank()) lines.removeAt(--writeIndex)
        lines.add(writeIndex++, "; SZKSDK_GRAPHICS_UNLOCK_BEGIN")
        defaultConsoleVariables.forEach { lines.add(writeIndex++, it) }
        lines.add(writeIndex, "; SZKSDK_GRAPHICS_UNLOCK_END")
        return encrypt((lines.joinToString(lineEnding).trimEnd('\r', '\n') + lineEnding).toByteArray(Charsets.UTF_8))
    }
    /**
     * No markers here: mergeSection edits keys in place and throws if the header is missing. No
     * final newline is added.
     */
    fun applyGameSettings(encrypted: ByteArray): ByteArray {
        val decryptedBytes = decrypt(encrypted)
        val text = decryptedBytes.toString(Charsets.UTF_8)
        require(text.toByteArray(Charsets.UTF_8).contentEquals(decryptedBytes)) {
            "暗区游戏设置不是受支持的文本格式"
        }
        return encrypt(
            mergeSection(text, "[CustomGameSetting]", "暗区游戏设置缺少 [CustomGameSetting]", defaultGameSettings).toByteArray(Charsets.UTF_8)
        )
    }
    /**
     * A UTF-16LE file is written back in the same charset; decodeText's round-trip check means its
     * BOM is kept as U+FEFF in the text.
     */
    fun applyUserSettings(encrypted: ByteArray): ByteArray {
        val decoded = decodeText(decrypt(encrypted))
        return encrypt(mergeSection(decoded.text, "[GraphicSettings]", "暗区用户配置缺少 [GraphicSettings]", defaultGameSettings).toByteArray(decoded.charset))
    }

    /**
     * Example section "FrameRateLevel=3", "GraphcisQualityLevel=4", "FrameRateLevel=2". Bottom-up,
     * "FrameRateLevel=2" is seen first and becomes "FrameRateLevel=6", the quality line is kept,
     * and "FrameRateLevel=3" is removed as a duplicate.
     */
    fun mergeSection(text: String, header: String, missingSectionMessage: String, defaults: List<String>): String {
        val lineEnding = if (text.contains("\r\n")) "\r\n" else "\n"
        val lines = text.lines().toMutableList()
        // stripBom lets a header on a BOM-prefixed first line still match.
        val headerIndex = lines.indexOfFirst { it.stripBom() == header }
        require(headerIndex >= 0) { missingSectionMessage }
        val keys = defaults.map { "${it.substringBefore('=')}=" }
        val start = headerIndex + 1
        var end = start
        while (end < lines.size && !lines[end].isSectionHeader()) end++
        val replacedKeys = linkedSetOf<String>()
        // Walk the section bottom-up: the last occurrence of a key is overwritten, earlier duplicates are dropped.
        for (index in end - 1 downTo start) {
            val key = keys.firstOrNull(lines[index].trim()::startsWith) ?: continue
            if (!replacedKeys.add(key)) lines.removeAt(index)
            else {
                val expected = defaults.first { it.startsWith(key) }
                // The whole line is replaced, so indentation or trailing text is lost.
                if (lines[index] != expected) lines[index] = expected
            }
        }
        // Missing defaults go before any trailing blank lines of the section; unlike
        // applyGraphicsUnlock, those blanks are kept.
        var insertAt = start
        while (insertAt < lines.size && !lines[insertAt].isSectionHeader()) insertAt++
        while (insertAt > start && lines[insertAt - 1].isBlank()) insertAt--
        defaults.forEach { value ->
            if (value.substringBefore('=') + "=" !in replacedKeys) insertAt = lines.add(insertAt, value).let { insertAt + 1 }
        }
        return lines.joinToString(lineEnding)
    }

    fun decodeText(bytes: ByteArray): DecodedText {
        // Bytes FF FE select UTF-16LE; everything else is read as UTF-8, and the round-trip check
        // rejects bytes that would not survive.
        val charset = if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) Charsets.UTF_16LE else Charsets.UTF_8
        val text = bytes.toString(charset)
        require(text.toByteArray(charset).contentEquals(bytes)) { "暗区用户配置不是受支持的 ASCII 或 UTF-16LE 格式" }
        return DecodedText(text, charset)
    }

    /**
     * Header found by trim only, not stripBom. The body ends at the next header or at end of text
     * and is joined with "\n"; null when the header is absent.
     */
    fun extractConsoleSection(text: String): String? {
        val lines = text.lines()
        val start = lines.indexOfFirst { it.trim() == "[ConsoleVariables]" }
        if (start < 0) return null
        val bodyStart = start + 1
        val bodyEnd = (bodyStart until lines.size).firstOrNull { index -> lines[index].isSectionHeader() } ?: lines.size
        return lines.subList(bodyStart, bodyEnd).joinToString("\n")
    }
    fun extractSection(text: String, header: String): List<String>? {
        val lines = text.lines()
        val start = lines.indexOfFirst { it.stripBom() == header }
        if (start < 0) return null
        val bodyStart = start + 1
        val bodyEnd = (bodyStart until lines.size).firstOrNull { index -> lines[index].isSectionHeader() } ?: lines.size
        // A subList view over the split lines, not a copy.
        return lines.subList(bodyStart, bodyEnd)
    }
    fun List<String>.containsSingleMatch(prefix: String, accepted: Set<String>): Boolean {
        val matches = map(String::trim).filter { it.startsWith(prefix) }
        return matches.size == 1 && matches.single() in accepted
    }
    /**
     * Any line that starts with '[' and ends with ']' after trimming and BOM removal counts, so "
     * [X]  " and "[]" do too.
     */
    fun String.isSectionHeader(): Boolean {
        val line = stripBom()
        return line.startsWith('[') && line.endsWith(']')
    }
    fun String.stripBom(): String =
        trim().trimStart('\uFEFF')

    // Layout: 4-byte magic, 4-byte little-endian plaintext length, then the 16-byte aligned ciphertext.
    fun decrypt(encrypted: ByteArray): ByteArray {
        // Throws unless there are at least 8 header bytes and the first four equal MAGIC.
        if (encrypted.size < 8 || !encrypted.copyOfRange(0, 4).contentEquals(MAGIC)) throw IllegalArgumentException("暗区配置加密头无效，可能与当前游戏版本不兼容")
        val encryptedBytes = encrypted.size - 8
        if (encryptedBytes % 16 != 0) throw IllegalArgumentException("暗区配置密文长度无效")
        // Little-endian: bytes 10 00 00 00 give 16.
        val plainLength = (encrypted[4].toInt() and 0xFF) or
            ((encrypted[5].toInt() and 0xFF) shl 8) or
            ((encrypted[6].toInt() and 0xFF) shl 16) or
            ((encrypted[7].toInt() and 0xFF) shl 24)
        // The stored length can't exceed the ciphertext; copyOf below cuts off the zero padding.
        if (plainLength !in 0..encryptedBytes) throw IllegalArgumentException("暗区配置明文长度无效")
        return BlockCipher.process(encrypted.copyOfRange(8, encrypted.size), KEY, decrypt = true).copyOf(plainLength)
    }

    fun encrypt(plain: ByteArray): ByteArray {
        // Zero-padded to a multiple of 16: 20 bytes become 32, 0 stays 0. The header records 20,
        // so decrypt later cuts the result back to 20.
        val encrypted = BlockCipher.process(plain.copyOf(((plain.size + 15) / 16) * 16), KEY, decrypt = false)
        return ByteArrayOutputStream(encrypted.size + 8).apply {
            write(MAGIC)
            write(plain.size and 0xFF)
            write((plain.size ushr 8) and 0xFF)
            write((plain.size ushr 16) and 0xFF)
            write((plain.size ushr 24) and 0xFF)
            write(encrypted)
        }.toByteArray()
    }
    /**
     * Two hex digits per byte; an odd-length string leaves a one-digit final chunk.
     */
    fun hexToBytes(hex: String) =
        hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
