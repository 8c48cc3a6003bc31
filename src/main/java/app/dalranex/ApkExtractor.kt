/*
 * Copies the bundled shizuku.apk asset into a shizuku-install folder under the activity's cache
 * directory and returns that file. Any earlier copy is overwritten, because outputStream truncates
 * the file.
 */
package app.dalranex

import java.io.File

class ApkExtractor(private val bridge: GameGraphicsBridge) {
    fun extract(): File {
        val outputDir = File(bridge.activity.cacheDir, "shizuku-install").apply { mkdirs() }
        val apk = File(outputDir, "shizuku.apk")
        bridge.activity.assets.open("shizuku.apk").use { input ->
            apk.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    // read returns -1 at end of stream, and only the bytes actually read are
                    // written.
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
            }
        }
        return apk
    }
}
