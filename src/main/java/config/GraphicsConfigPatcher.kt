/*
 * Patches an INI-style device-profile file held as raw bytes, so untouched regions keep their
 * exact original bytes and line endings. rewrite removes any earlier marker-delimited unlock block
 * and strips quality-level lines from the [UserCustom DeviceProfile] section. It then inserts a
 * fresh block of encoded CVars after that header, or appends the header and block when the header
 * is missing. buildSwitcherConfig separately emits a two-section text that merges defaults with
 * graphics CVars decoded from a user file. Every list below derives from rawCVars through
 * encodeCVar, so all matching compares encoded text, never plain CVar names.
 */
package config

import java.io.ByteArrayOutputStream

// 改写 DeviceProfiles 配置：在 [UserCustom DeviceProfile] 段写入经编码的画质/帧率 CVars 解锁块，
// 并移除该段中已有的画质等级行。
object GraphicsConfigPatcher {
    private val rawCVars = listOf(
        "r.PUBGMaxSupportQualityLevel=3",
        "r.PUBGLDR=1",
        "r.PUBGMSAASupport=4",
        "r.UserQualitySetting=4",
        "r.TCQualityGrade=6",
        "r.PUBGDeviceFPSDef=8",
        "r.PUBGDeviceFPSLow=8",
        "r.PUBGDeviceFPSMid=8",
        "r.PUBGDeviceFPSHigh=8",
        "r.PUBGDeviceFPSHDR=8",
        "r.PUBGDeviceFPSUltralHigh=8",
        "r.PUBGDeviceFPSUltimateHigh=8"
    )

    /**
     * All twelve encoded lines, in rawCVars order. They form the unlock block and are the set
     * hasUnlockLines and rewrite check for.
     */
    private val switcherCVars =
        rawCVars.map { "+CVars=${encodeCVar(it)}" }

    /**
     * encodeCVar maps each character to two hex digits independently of its neighbours. So the
     * encoding of a prefix is a prefix of the encoding of the full line, which lets qualityMarkers
     * be matched with startsWith.
     */
    private val qualityKeys = listOf("r.UserQualitySetting=", "r.TCQualityGrade=")
    /**
     * The order here fixes the output order in buildSwitcherConfig. A decoded line maps to the
     * first key it starts with.
     */
    private val graphicsKeys = listOf(
        "r.UserHDRSetting=",
        "r.UserMSAASetting=",
        "r.DefaultFeature.AntiAliasing=",
        "r.MobileMSAA=",
        "r.MSAACount=",
        "r.UserShadowSwitch=",
        "r.ShadowQuality=",
        "r.Shadow.MaxCSMResolution=",
        "r.Shadow.CSM.MaxMobileCascades=",
        "r.Shadow.DistanceScale=",
        "r.Mobile.DynamicObjectShadow="
    )
    /**
     * Each entry must start with a graphicsKeys prefix, or first() in buildSwitcherConfig throws.
     * The three anti-aliasing keys have no default, so they appear only when the user file
     * supplies them.
     */
    private val defaultValues =
        listOf(
            "r.UserHDRSetting=1",
            "r.UserMSAASetting=0",
            "r.UserShadowSwitch=1",
            "r.ShadowQuality=1",
            "r.Shadow.MaxCSMResolution=1024",
            "r.Shadow.CSM.MaxMobileCascades=2",
            "r.Shadow.DistanceScale=0.5",
            "r.Mobile.DynamicObjectShadow=1"
        )
    private val antiAliasingKeys = setOf(
        "r.DefaultFeature.AntiAliasing=",
        "r.MobileMSAA=",
        "r.MSAACount="
    )
    private val shadowKeys = setOf(
        "r.ShadowQuality=",
        "r.Shadow.MaxCSMResolution=",
        "r.Shadow.CSM.MaxMobileCascades=",
        "r.Shadow.DistanceScale=",
        "r.Mobile.DynamicObjectShadow="
    )
    /**
     * The ten lines that are not quality-level lines (twelve minus the two qualityKeys matches).
     */
    private val switcherLines =
        rawCVars.filterNot { line -> qualityKeys.any { line.startsWith(it) } }
            .map { "+CVars=${encodeCVar(it)}" }

    /**
     * The two quality lines in rawCVars order. buildSwitcherConfig writes the first before the
     * graphics lines and the second after them.
     */
    private val customLines =
        rawCVars.filter { line -> qualityKeys.any { line.startsWith(it) } }
            .map { "+CVars=${encodeCVar(it)}" }

    private val qualityMarkers =
        qualityKeys.map { "+CVars=${encodeCVar(it)}" }

    private val unlockBeginBytes = UNLOCK_BEGIN.toByteArray(Charsets.UTF_8)
    private val unlockEndBytes = UNLOCK_END.toByteArray(Charsets.UTF_8)
    /**
     * Begin marker, twelve lines, then the end marker with no trailing newline; rewrite adds the
     * following line break itself.
     */
    private val unlockBlockBytes =
        buildString {
            appendLine(UNLOCK_BEGIN)
            switcherCVars.forEach { appendLine(it) }
            append(UNLOCK_END)
        }.toByteArray(Charsets.UTF_8)
    private val userCustomHeaderBytes =
        "[UserCustom DeviceProfile]".toByteArray(Charsets.UTF_8)

    /**
     * This must stay below every field buildSwitcherConfig reads. Object properties initialise in
     * textual order, so moving it higher would run it against uninitialised lists.
     */
    init {
        // 以空的用户配置构建一次默认配置
        buildSwitcherConfig(byteArrayOf())
    }

    private val newlineBytes = "\n".toByteArray(Charsets.UTF_8)

    // 每个字符与 0x79 异或后输出为两位大写十六进制
    fun encodeCVar(value: String): String =
        buildString(value.length * 2) {
            for (char in value) {
                append((char.code xor 0x79).toString(16).uppercase().padStart(2, '0'))
            }
        }

    /**
     * Naive byte search that returns the first match. When the needle is longer than the source
     * the range is empty, so it returns -1.
     */
    private fun indexOf(source: ByteArray, needle: ByteArray): Int {
        if (needle.isEmpty()) return 0
        loop@ for (i in 0..(source.size - needle.size)) {
            for (j in needle.indices) {
                if (source[i + j] != needle[j]) continue@loop
            }
            return i
        }
        return -1
    }

    /**
     * A whole trimmed line must equal each of the twelve encoded lines, in any section and any
     * order. Empty content yields false.
     */
    fun hasUnlockLines(content: ByteArray): Boolean {
        val text = content.toString(Charsets.UTF_8)
        return switcherCVars.all { line -> text.lineSequence().any { it.trim() == line } }
    }

    /**
     * Consumes exactly one terminator: CRLF as two bytes, a lone LF or CR as one. With none at
     * start it returns start unchanged, which rewrite uses to detect a header with no line break.
     */
    private fun skipLineEnd(source: ByteArray, start: Int): Int {
        var cursor = start
        if (cursor >= source.size) return cursor
        if (source[cursor] == '\r'.code.toByte() && source.getOrNull(cursor + 1) == '\n'.code.toByte()) {
            return cursor + 2
        }
        if (source[cursor] == '\n'.code.toByte() || source[cursor] == '\r'.code.toByte()) {
            cursor += 1
        }
        return cursor
    }

    /**
     * Advances to the end of the current line, then past its single terminator, giving the next
     * line's start or source.size.
     */
    private fun nextLineStart(source: ByteArray, start: Int): Int {
        var cursor = start
        while (cursor < source.size &&
            source[cursor] != '\n'.code.toByte() &&
            source[cursor] != '\r'.code.toByte()
        ) {
            cursor += 1
        }
        return skipLineEnd(source, cursor)
    }

    /**
     * Returns null for odd-length or non-hex text, so plain-text CVars in the user file are
     * skipped rather than mis-decoded.
     */
    private fun decodeCVar(value: String): String? {
        if (value.length % 2 != 0) return null
        if (value.any { it.digitToIntOrNull(16) == null }) return null

        return buildString(value.length / 2) {
            value.chunked(2).forEach { byteText ->
                append((byteText.toInt(16) xor 0x79).toChar())
            }
        }
    }

    /**
     * Writes [FansSwitcher] with the ten non-quality lines, then [FansCustom] with the merged
     * graphics lines between the two quality lines.
     */
    fun buildSwitcherConfig(userCustom: ByteArray): ByteArray =
        buildString {
            appendLine("[FansSwitcher]")
            switcherLines.forEach { line ->
                appendLine(line)
            }
            appendLine("[FansCustom]")
            appendLine(customLines.first())
            // putIfAbsent keeps the first occurrence of each key, so later duplicates in the user
            // file are ignored.
            val custom = linkedMapOf<String, String>()
            var inCustom = false
            val userCustomText = userCustom.toString(Charsets.UTF_8)
            userCustomText.lineSequence().forEach { raw ->
                val line = raw.trim()
                // The header must match exactly and case-sensitively; any other bracketed line
                // ends the custom section.
                if (line.startsWith("[") && line.endsWith("]")) {
                    inCustom = line.equals("[UserCustom DeviceProfile]", ignoreCase = false)
                } else if (inCustom && line.startsWith("+CVars=")) {
                    val value = line.removePrefix("+CVars=")
                    val decoded = decodeCVar(value) ?: return@forEach
                    val key = graphicsKeys.firstOrNull { decoded.startsWith(it) } ?: return@forEach
                    custom.putIfAbsent(key, decoded)
                }
            }
            // Defaults are loaded first and user values override them. Map order is irrelevant
            // because output follows graphicsKeys.
            val effective = LinkedHashMap<String, String>()
            defaultValues.forEach { default ->
                val key = graphicsKeys.first { default.startsWith(it) }
                effective[key] = default
            }
            effective.putAll(custom)
            // The default UserMSAASetting is 0, so anti-aliasing lines are dropped unless the user
            // sets a nonzero value, even when the user supplied them. Shadow lines are dropped
            // only when the user writes UserShadowSwitch=0.
            val aaOff = effective["r.UserMSAASetting="]?.substringAfter('=') == "0"
            val shadowOff = effective["r.UserShadowSwitch="]?.substringAfter('=') == "0"
            graphicsKeys
                .mapNotNull { key ->
                    if (key in antiAliasingKeys && aaOff || key in shadowKeys && shadowOff) {
                        null
                    } else {
                        effective[key]
                    }
                }.forEach { line ->
                    appendLine("+CVars=${encodeCVar(line)}")
                }
            // Writes the second quality line last.
            customLines.drop(1).forEach { line ->
                appendLine(line)
            }
        }.toByteArray(Charsets.UTF_8)

    fun rewrite(original: ByteArray): ByteArray {
        var content = original
        val beginIndex = indexOf(content, unlockBeginBytes)
        val endIndex = indexOf(content, unlockEndBytes)
        // Example: a begin marker at byte 40 with an end marker at byte 10 fails the require below
        // with IllegalArgumentException, as does finding only one of the two markers.
        val hasCompleteMarker = beginIndex >= 0 && endIndex >= 0 && endIndex > beginIndex
        val hasPartialMarker = (beginIndex >= 0) != (endIndex >= 0)
        require(!hasPartialMarker && !(beginIndex >= 0 && endIndex <= beginIndex)) { "检测到不完整的画质配置标记，请先恢复备份" }

        // 无标记但解锁行已齐全时，仅当段内存在不一致的画质等级行才需要重写
        if (!hasCompleteMarker && hasUnlockLines(content)) {
            var needsRewrite = false
            // Scans the section line by line until a line whose first byte is '['.
            val customStart = indexOf(content, userCustomHeaderBytes)
            if (customStart >= 0) {
                var cursor = skipLineEnd(content, customStart + userCustomHeaderBytes.size)
                while (cursor < content.size && content[cursor] != '['.code.toByte()) {
                    val nextLine = nextLineStart(content, cursor)
                    val line = content.copyOfRange(cursor, nextLine).toString(Charsets.UTF_8).trim()
                    // A quality line whose full text differs from the unlock lines, such as a
                    // different value, forces a rewrite.
                    if (qualityMarkers.any { line.startsWith(it) } && line !in switcherCVars) {
                        needsRewrite = true
                        break
                    }
                    cursor = nextLine
                }
            }
            if (!needsRewrite) {
                return content
            }
        }
        if (hasCompleteMarker) {
            // Cuts from the begin marker through the end marker plus one terminator. Bytes before
            // the begin marker on its line are kept.
            content = content.copyOfRange(0, beginIndex) +
                content.copyOfRange(skipLineEnd(content, endIndex + unlockEndBytes.size), content.size)
        }

        val customStart = indexOf(content, userCustomHeaderBytes)
        if (customStart >= 0) {
            // sectionEnd becomes the start of the first later line beginning with '[', or the file
            // end.
            val sectionStart = skipLineEnd(content, customStart + userCustomHeaderBytes.size)
            var sectionEnd = content.size
            var cursor = sectionStart
            while (cursor < content.size) {
                if (content[cursor] == '['.code.toByte()) {
                    sectionEnd = cursor
                    break
                }
                cursor = nextLineStart(content, cursor)
            }

            val output = ByteArrayOutputStream(content.size)
            output.write(content, 0, sectionStart)
            var lineStart = sectionStart
            while (lineStart < sectionEnd) {
                val lineEnd = nextLineStart(content, lineStart).coerceAtMost(sectionEnd)
                val line = content.copyOfRange(lineStart, lineEnd).toString(Charsets.UTF_8).trim()
                // Dropped lines go with their terminators; every other byte is copied verbatim.
                if (qualityMarkers.none { line.startsWith(it) }) {
                    output.write(content, lineStart, lineEnd - lineStart)
                }
                lineStart = lineEnd
            }
            output.write(content, sectionEnd, content.size - sectionEnd)
            content = output.toByteArray()
        }

        // Searched again because the content may have shrunk above.
        val headerIndex = indexOf(content, userCustomHeaderBytes)

        if (headerIndex < 0) {
            // A newline is added only when the file does not already end in one, so the header
            // never joins the last line.
            val prefix =
                if (content.isEmpty() || content.last() == '\n'.code.toByte() || content.last() == '\r'.code.toByte()) {
                    byteArrayOf()
                } else {
                    newlineBytes
                }
            return content +
                prefix +
                userCustomHeaderBytes +
                newlineBytes +
                unlockBlockBytes +
                newlineBytes
        }

        val headerTail = headerIndex + userCustomHeaderBytes.size
        val headerEnd = skipLineEnd(content, headerTail)
        // 沿用标题行原有的换行符，没有时使用 "\n"
        val lineBreak = content.copyOfRange(headerTail, headerEnd)
        val newline = if (lineBreak.isNotEmpty()) lineBreak else newlineBytes

        // If the header ends the file with no terminator, a newline is inserted before the block.
        // Lines inside the block always use "\n"; only the line break after the block copies the
        // header's own line break.
        return content.copyOfRange(0, headerEnd) +
            (if (headerEnd == headerTail) newline else byteArrayOf()) +
            unlockBlockBytes +
            newline +
            content.copyOfRange(headerEnd, content.size)
    }

    private const val UNLOCK_BEGIN = "; SAMPLESDK_GRAPHICS_UNLOCK_BEGIN"
    private const val UNLOCK_END = "; SAMPLESDK_GRAPHICS_UNLOCK_END"
}
