/*
 * Robolectric tests drive the app's graphics channel through call(), which sends a method name and
 * optional arguments to App.GRAPHICS and returns the reply list. Each test starts from a fresh App
 * with consent given and closes it afterwards. The Shizuku manager, server and permission are
 * switched through App, and the ShizukuStandIn server's prompt counter is read directly. State is
 * checked two ways: by asking getStatus, and by filtering the STATUS events kept on app. Many
 * steps put returnToApp between a change and the assertion, and read the activity's started
 * intents in order.
 */
package com.lengmou.hzzhmotz

import android.app.Application
import android.content.Intent
import android.util.Base64
import com.ralvaro.gamegraphics.shizuku.PrivilegedService
import example.App
import moe.shizuku.manager.ShizukuStandIn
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
class ShizukuConnectionTest {
    private lateinit var app: App

    @Before
    fun start() {
        // A fresh App for every test, so no state carries over from one test to the next; consent
        // is given up front and only withdrawn inside
        // actionsNeedConsentAndStatusIsCachedWhileInactive.
        app = App()
        app.consent(true)
    }

    @After
    fun close() = app.close()

    /**
     * The reply is a list whose first element is the result or, in the refused cases below, a
     * short error code such as "app_not_active".
     */
    private fun call(method: String, arguments: Map<String, Any?>? = null) = app.call(App.GRAPHICS, method, arguments)

    @Suppress("UNCHECKED_CAST")
    private fun status() = (call("getStatus") as List<Map<String, Any?>>)[0]

    @Suppress("UNCHECKED_CAST")
    private fun states() = app.events.filter { it.first == App.STATUS }.map { (it.second as List<Map<String, Any?>>)[0]["state"] }

    /** Back to the app after the binder request throttle has passed. */
    private fun returnToApp() {
        // The 1000 ms idle runs while the activity is paused; the last idle lets the work queued
        // by resume run before the caller asserts.
        app.main.pause()
        app.idle(1000)
        app.main.resume()
        app.idle()
    }

    /**
     * Robolectric removes the intent it returns, so two calls in a row give two different
     * launches.
     */
    private fun started() = shadowOf(app.activity).nextStartedActivity

    @Test
    fun statusFollowsTheManagerTheServerAndThePermission() {
        app.launch()
        assertEquals("NotInstalled", status()["state"])
        // The state goes NotInstalled, NotRunning, PermissionRequired, PermissionDenied, Ready,
        // then Error, with returnToApp after each manager, server or grant change.
        app.manager(true)
        returnToApp()
        assertEquals("NotRunning", status()["state"])
        app.server(true)
        returnToApp()
        assertEquals("PermissionRequired", status()["state"])
        call("requestPermission")
        assertEquals(1, ShizukuStandIn.server.prompts)
        // The stub keeps the prompt open while the permission is NOT_ASKED; setting DENIED answers
        // it, and the state is PermissionDenied with no returnToApp.
        app.permission(Permission.DENIED)
        assertEquals("PermissionDenied", status()["state"])
        app.permission(Permission.GRANTED)
        returnToApp()
        // Only state and ready are compared because the status map carries other keys as well.
        assertEquals(mapOf("state" to "Ready", "ready" to true), status().filterKeys { it == "state" || it == "ready" })
        assertEquals(listOf("Connecting", "Ready"), states().takeLast(2))
        // Taken back in the manager: the user service ends and binding again is refused.
        app.permission(Permission.DENIED)
        assertEquals("Error", status()["state"])
        // The stub server refuses addUserService with a SecurityException whose message begins
        // "Permission denial".
        assertTrue((status()["message"] as String).startsWith("Permission denial"))
    }

    @Test
    fun eachPermissionRequestPromptsOnce() {
        app.manager(true)
        app.server(true)
        app.launch()
        assertEquals(0, ShizukuStandIn.server.prompts)
        call("preparePermission")
        assertEquals(1, ShizukuStandIn.server.prompts)
        // Coming back to the app does not prompt again; only the explicit requestPermission brings
        // the count to 2.
        returnToApp()
        assertEquals(1, ShizukuStandIn.server.prompts)
        call("requestPermission")
        assertEquals(2, ShizukuStandIn.server.prompts)
    }

    @Test
    fun binderFromAnotherUidIsIgnored() {
        // The manager is installed under uid 12345 instead of this process's uid. Even with the
        // server running and permission granted, the state stays NotRunning.
        ShizukuStandIn.install(app.context, 12345, 1L)
        app.server(true)
        app.permission(Permission.GRANTED)
        app.launch()
        assertEquals("NotRunning", status()["state"])
    }

    @Test
    fun installApkOffersTheBundledPackageToTheInstaller() {
        app.launch()
        assertEquals(listOf(null), call("installApk"))
        val intent = started()
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", intent.action to intent.type)
        assertEquals("com.lengmou.hzzhmotz.shizuku.apk", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The asset is copied under cacheDir/shizuku-install, and the copy must match it byte for
        // byte.
        val copy = File(app.activity.cacheDir, "shizuku-install/shizuku.apk")
        assertArrayEquals(app.context.assets.open("shizuku.apk").readBytes(), copy.readBytes())
    }

    @Test
    fun installAsksForUnknownSourcesFirstThenInstallsOnReturn() {
        app.installs(false)
        app.launch()
        // With unknown sources not allowed, install still replies true, but it first opens the
        // unknown-sources settings screen for this package.
        assertEquals(listOf(true), call("install"))
        val settings = started()
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES" to "package:com.lengmou.hzzhmotz", settings.action to settings.dataString)
        app.installs(true)
        returnToApp()
        // peekNextStartedActivity leaves the intent queued, so started() on the next line still
        // gets the installer launch.
        app.until("the installer") { shadowOf(app.activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_VIEW, started().action)
    }

    @Test
    fun installerThatCannotOpenIsReportedOnTheStream() {
        app.installs(false)
        app.launch()
        call("install")
        // Robolectric now throws ActivityNotFoundException for an intent no activity resolves, so
        // the installer's ACTION_VIEW cannot open.
        shadowOf(app.context as Application).checkActivities(true)
        app.installs(true)
        returnToApp()
        app.until("the failure") { states().last() == "Error" }
        @Suppress("UNCHECKED_CAST")
        val last = (app.events.last { it.first == App.STATUS }.second as List<Map<String, Any?>>)[0]
        assertTrue((last["message"] as String).startsWith("无法打开 Shizuku 安装器"))
    }

    @Test
    fun managerOpensOnlyWhenInstalled() {
        app.launch()
        assertEquals(listOf(false), call("openManager"))
        app.manager(true)
        // Once the manager is installed, openManager replies true and launches an activity in the
        // manager's package.
        assertEquals(listOf(true), call("openManager"))
        assertEquals(ShizukuStandIn.MANAGER_PACKAGE, started().component!!.packageName)
        // With the manager installed, install opens it too.
        assertEquals(listOf(true), call("install"))
        assertEquals(ShizukuStandIn.MANAGER_PACKAGE, started().component!!.packageName)
    }

    @Test
    fun actionsNeedConsentAndStatusIsCachedWhileInactive() {
        app.manager(true)
        app.launch()
        @Suppress("UNCHECKED_CAST")
        val active = (call("status") as List<Map<String, Any?>>)[0]
        assertEquals("NotRunning", active["state"])
        // While paused, status returns the very map cached when the app was active, and
        // openManager is refused with "app_not_active".
        app.main.pause()
        assertEquals(listOf(active), call("status"))
        assertEquals("app_not_active", (call("openManager") as List<*>)[0])
        // Without consent, even status is refused with "privacy_required".
        app.consent(false)
        assertEquals("privacy_required", (call("status") as List<*>)[0])
    }

    @Test
    fun gameThatNeedsNoGraphicsChangeStartsAndIsRecorded() {
        app.manager(true)
        app.games(true)
        app.launch()
        // The accepted package is launched and listed in configuredPackages; a package outside the
        // accepted games gives invalid_game, and after games(false) an accepted one gives
        // not_installed.
        assertEquals(listOf(true), call("startApp", mapOf("packageName" to "com.tencent.tmgp.sgame")))
        assertEquals("com.tencent.tmgp.sgame", started().component!!.packageName)
        assertEquals(listOf("com.tencent.tmgp.sgame"), status()["configuredPackages"])
        assertEquals("invalid_game", (call("startApp", mapOf("packageName" to "com.tencent.mf.uam")) as List<*>)[0])
        app.games(false)
        assertEquals("not_installed", (call("startApp", mapOf("packageName" to "com.tencent.tmgp.cf")) as List<*>)[0])
    }

    @Test
    fun privilegedServiceRunsCommandsAndReadsAndWritesFiles() {
        // The service is called directly, with no binder in between; each method returns a string
        // array of a result code and a payload.
        val service = PrivilegedService()
        val file = File(app.context.filesDir, "config.ini")
        val content = "[Section]\nkey=值\n".toByteArray()
        // writeFile takes Base64 without line breaks and answers ["0", ""]; readFile answers "0"
        // with Base64 content, or "1" for a file that does not exist.
        assertArrayEquals(arrayOf("0", ""), service.writeFile(file.path, Base64.encodeToString(content, Base64.NO_WRAP)))
        assertArrayEquals(content, file.readBytes())
        val read = service.readFile(file.path)
        assertEquals("0", read[0])
        assertArrayEquals(content, Base64.decode(read[1], 0))
        assertEquals("1", service.readFile(File(file.parentFile, "missing.ini").path)[0])
        // Output from both streams is joined, "out " then "err", and the exit code 3 comes first
        // as "3".
        assertArrayEquals(arrayOf("3", "out err"), service.execute(arrayOf("sh", "-c", "printf 'out '; printf err >&2; exit 3")))
    }
}
