/*
 * Robolectric tests for the main app channel. Each test starts with privacy consent given; most
 * tests launch MainActivity themselves, while the splash test builds SplashActivity directly. The
 * tests cover the splash delay, the title, analytics gated on consent, the game list with its
 * cache and its lifecycle checks, URL and download requests, moving the task to the background,
 * the build number, unknown methods and battery metrics. The answers are lists whose first element
 * is either the value or an error code.
 */
package com.lengmou.hzzhmotz

import android.app.ActivityManager
import android.app.DownloadManager
import android.content.Intent
import android.os.BatteryManager
import android.os.SystemClock
import com.umeng.commonsdk.UMConfigure
import example.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class MainChannelTest {
    private lateinit var app: App

    @Before
    fun start() {
        app = App()
        app.consent(true)
    }

    @After
    fun close() = app.close()

    private fun call(method: String, arguments: Map<String, Any?>? = null) = app.call(App.APP, method, arguments)

    @Suppress("UNCHECKED_CAST")
    private fun games(forceRefresh: Boolean?) =
        (call("getSupportedGames", mapOf("forceRefresh" to forceRefresh)) as List<List<Map<String, Any?>>>)[0]

    @Test
    fun splashOpensMainActivityAfterItsMinimumTime() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Advances the clock to one millisecond before startTime plus SPLASH_MILLIS. With
        // startTime 5000, a current time of 5100 and a minimum of 1200, the test idles 1099 ms to
        // reach 6199. At that point nothing has started, and one more millisecond triggers the
        // navigation.
        app.idle(splash.get().startTime + App.SPLASH_MILLIS - 1 - SystemClock.elapsedRealtime())
        assertNull(shadowOf(splash.get()).peekNextStartedActivity())
        app.idle(1)
        assertEquals(MainActivity::class.java.name, shadowOf(splash.get()).nextStartedActivity.component!!.className)
        assertTrue(splash.get().isFinishing)
    }

    @Test
    fun titleComesFromTheAppLabel() {
        app.launch()
        assertEquals("画质助手", app.activity.title)
        // Reflection reads the task description the activity set, so the label shown in recents is
        // checked too.
        val task = ReflectionHelpers.getField<ActivityManager.TaskDescription>(app.activity, "mTaskDescription")
        assertEquals("画质助手", task.label)
    }

    @Test
    fun analyticsStartOnlyWithConsent() {
        // The field is cleared first, so the null check after the refused call proves that no
        // initialization ran.
        UMConfigure.preInitContext = null
        app.consent(false)
        app.launch()
        assertEquals("privacy_not_agreed", (call("prepareUmengAnalyticsInitialization") as List<*>)[0])
        assertNull(UMConfigure.preInitContext)
        app.consent(true)
        assertEquals(listOf(null), call("prepareUmengAnalyticsInitialization"))
        assertEquals(app.context, UMConfigure.preInitContext)
    }

    @Test
    fun gameListShowsInstalledGamesAndIsCachedUntilForced() {
        app.launch()
        val missing = games(null)
        assertEquals(listOf("和平精英", "王者荣耀", "穿越火线-枪战王者", "暗区突围"), missing.map { it["name"] })
        // Games that are not installed are still listed, with installed false and no icon.
        assertEquals(listOf(false, null), listOf(missing[0]["installed"], missing[0]["icon"]))
        app.games(true)
        // forceRefresh false returns the cached list even though the games are now installed; only
        // true reloads it.
        assertEquals(missing, games(false))
        val installed = games(true)
        // The label is trimmed, and the icon is a PNG.
        assertEquals("和平精英", installed[0]["name"])
        assertEquals(true, installed[0]["installed"])
        // Bytes 1 to 3 of any PNG file spell PNG, so the icon is PNG-encoded.
        assertEquals("PNG", String((installed[0]["icon"] as ByteArray).copyOfRange(1, 4)))
    }

    @Test
    fun gameListNeedsConsentAndAnActiveApp() {
        app.launch()
        app.consent(false)
        assertEquals("privacy_required", (call("getSupportedGames") as List<*>)[0])
        app.consent(true)
        app.main.pause()
        // While the activity is paused, the list answers app_not_active even with consent given.
        assertEquals("app_not_active", (call("getSupportedGames") as List<*>)[0])
    }

    @Test
    fun gameListStartedBeforeAPauseIsDropped() {
        app.launch()
        val loaderMayRun = CountDownLatch(1)
        // Queues a task on backgroundExecutor that waits on the latch; the test relies on it
        // holding back the loader until the pause and resume are done.
        MainActivity.backgroundExecutor.execute { loaderMayRun.await() }
        val pending = app.send(App.APP, "getSupportedGames", mapOf("forceRefresh" to true))
        app.main.pause().resume()
        loaderMayRun.countDown()
        // A load begun before a pause is dropped even though the app has resumed since: the
        // request answers app_not_active and nothing is cached.
        assertEquals("app_not_active", (pending.await() as List<*>)[0])
        assertNull(MainActivity.cachedGames)
    }

    @Test
    fun externalUrlOpensAViewIntentUnlessBlank() {
        app.launch()
        // A blank URL answers false; surrounding spaces are trimmed before the view intent is
        // built.
        assertEquals(listOf(false), call("openExternalUrl", mapOf("url" to "  ")))
        assertEquals(listOf(true), call("openExternalUrl", mapOf("url" to " https://example.com/a ")))
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/a", intent.action to intent.dataString)
    }

    @Test
    fun updatePackageGoesToTheDownloadManager() {
        app.launch()
        assertEquals(listOf(false), call("downloadUpdatePackage", mapOf("url" to "")))
        assertEquals(listOf(true), call("downloadUpdatePackage", mapOf("url" to "https://example.com/app.apk")))
        val downloads = shadowOf(app.context.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // The download id is not fixed, so the test takes whichever of ids 0 and 1 has a request.
        val request = (0L..1L).firstNotNullOf { downloads.getRequest(it) }
        assertEquals("https://example.com/app.apk", shadowOf(request).uri.toString())
    }

    @Test
    fun taskMovesToBackgroundOnlyWhileResumed() {
        app.launch()
        assertEquals(listOf(true), call("moveTaskToBackground"))
        app.main.pause()
        // Once paused, the task is no longer moved and the call answers false.
        assertEquals(listOf(false), call("moveTaskToBackground"))
    }

    @Test
    fun buildNumberAndUnknownMethods() {
        app.launch()
        assertEquals(listOf("211"), call("getAppBuildNumber"))
        // An unknown method answers null rather than an error code.
        assertNull(call("noSuchMethod"))
    }

    @Test
    fun deviceMetricsReadTheBatteryTemperatureInTenths() {
        app.launch()
        // EXTRA_TEMPERATURE is in tenths of a degree, so 352 is reported as 35.2.
        val battery = Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 352)
        app.context.sendStickyBroadcast(battery)
        @Suppress("UNCHECKED_CAST")
        val metrics = (call("getDeviceMetrics") as List<Map<String, Any?>>)[0]
        assertEquals(35.2, metrics["batteryTemperatureCelsius"])
        assertEquals("15", metrics["androidVersion"])
        // A reading of 1001, which would be 100.1 degrees, is dropped and reported as null.
        app.context.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 1001))
        @Suppress("UNCHECKED_CAST")
        assertNull((call("getDeviceMetrics") as List<Map<String, Any?>>)[0]["batteryTemperatureCelsius"])
        app.main.pause()
        // Device metrics answer app_inactive while the activity is paused, a different code from
        // the game list's app_not_active.
        assertEquals("app_inactive", (call("getDeviceMetrics") as List<*>)[0])
    }
}
