package example

import moe.shizuku.manager.ShizukuStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start, with Robolectric as its host: launches SplashActivity, follows it to
 * MainActivity, then plays Dart, sending the calls listed in the file named by -Dcalls (one a line)
 * and printing each reply and each event that the app sends.
 *
 * Lines: `app|graphics|crosshair <method> [key=value ...]` sends a call; `device <part> on|off`
 * switches consent, manager, server, games, configs, overlay or installs; `device permission
 * granted|denied|not_asked` sets how the Shizuku prompt is answered; `lifecycle pause|resume`;
 * `wait <millis>`; `#` starts a comment.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val file = File(System.getProperty("calls") ?: "example/calls.txt")
        val app = App()
        // The device as a user has it: everything in place, consent already given on the Dart side.
        app.consent(true)
        app.manager(true)
        app.server(true)
        app.permission(ShizukuStandIn.Permission.GRANTED)
        app.games(true)
        app.configs(true)
        app.overlay(true)
        app.onEvent = { channel, event -> println("~ $channel ${show(event)}") }
        println("SplashActivity -> ${app.launch().activity.javaClass.simpleName}")
        for (line in file.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val words = line.split(Regex("\\s+"))
            when (words[0]) {
                "device" -> device(app, words[1], words.getOrElse(2) { "on" })
                "lifecycle" -> if (words[1] == "pause") app.main.pause() else app.main.resume()
                "wait" -> app.idle(words[1].toLong())
                else -> {
                    val channel = mapOf("app" to App.APP, "graphics" to App.GRAPHICS, "crosshair" to App.CROSSHAIR)[words[0]]
                        ?: error("unknown channel ${words[0]}")
                    val arguments = words.drop(2).associate { it.substringBefore('=') to value(it.substringAfter('=')) }
                    println("< " + reply(app.call(channel, words[1], arguments)))
                }
            }
        }
        app.close()
    }

    private fun device(app: App, part: String, setting: String) {
        val on = setting == "on"
        when (part) {
            "consent" -> app.consent(on)
            "manager" -> app.manager(on)
            "server" -> app.server(on)
            "permission" -> app.permission(ShizukuStandIn.Permission.valueOf(setting.uppercase()))
            "games" -> app.games(on)
            "configs" -> app.configs(on)
            "overlay" -> app.overlay(on)
            "installs" -> app.installs(on)
            else -> error("unknown device part $part")
        }
        app.idle()
    }

    private fun value(text: String): Any = when {
        text == "true" || text == "false" -> text.toBoolean()
        text.startsWith("0x") -> text.substring(2).toLong(16)
        text.toIntOrNull() != null -> text.toInt()
        text.toDoubleOrNull() != null -> text.toDouble()
        else -> text
    }

    private fun reply(reply: Any?): String = when {
        reply == null -> "notImplemented"
        (reply as List<*>).size == 1 -> "success ${show(reply[0])}"
        else -> "error ${reply[0]}: ${reply[1]} ${show(reply[2])}"
    }

    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "<${value.size} bytes>"
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> value.toString()
    }
}
