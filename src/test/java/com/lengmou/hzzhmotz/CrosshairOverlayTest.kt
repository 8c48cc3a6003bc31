/*
 * Robolectric tests that drive the crosshair channel through the App harness. Each test starts
 * with consent and overlay permission granted and the app launched. The tests cover start, update,
 * stop and a start without permission. They check the overlay service's view and bitmap, the
 * window's layout offsets, and the latest crosshair state event.
 */
package com.lengmou.hzzhmotz

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.WindowManager
import android.widget.ImageView
import example.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CrosshairOverlayTest {
    private lateinit var app: App
    /**
     * The base settings that every test starts from. Updates send a copy in which the map plus
     * operator replaces single keys.
     */
    private val config = mapOf(
        "style" to 0, "opacity" to 0.5, "size" to 24.0, "thickness" to 2.0,
        "color" to 0xFFFF0000L, "horizontal" to 0.0, "vertical" to 0.0,
    )

    @Before
    fun start() {
        app = App()
        app.consent(true)
        app.overlay(true)
        app.launch()
    }

    @After
    fun close() = app.close()

    private fun call(method: String, arguments: Map<String, Any?>? = null) = app.call(App.CROSSHAIR, method, arguments)

    private val service get() = app.overlayService!!.get()

    private fun views() =
        Shadow.extract<ShadowWindowManagerImpl>(app.context.getSystemService(WindowManager::class.java)).views.filterIsInstance<ImageView>()

    /**
     * Takes the newest CROSSHAIR_STATE event and returns the first element of its argument list,
     * which is a map.
     */
    @Suppress("UNCHECKED_CAST")
    private fun state() = (app.events.last { it.first == App.CROSSHAIR_STATE }.second as List<Map<String, Any?>>)[0]

    @Test
    fun startShowsTheRenderedCrosshair() {
        assertEquals(listOf(true), call("start", config))
        val view = service.crosshairView!!
        assertEquals(listOf(view), views())
        // The view must display the very bitmap the service holds, not a copy of it.
        assertSame(service.crosshairBitmap, (view.drawable as BitmapDrawable).bitmap)
        assertEquals(mapOf("state" to "running", "message" to null, "alpha" to 0.5), state())
    }

    @Test
    fun newColourRendersANewBitmap() {
        call("start", config)
        val first = service.crosshairBitmap!!
        assertEquals(listOf(true), call("update", config + ("color" to 0xFF00FF00L)))
        assertNotSame(first, service.crosshairBitmap)
        // A colour change renders a new bitmap and recycles the old one, so the previous bitmap is
        // not left alive.
        assertTrue(first.isRecycled)
        assertSame(service.crosshairBitmap, (service.crosshairView!!.drawable as BitmapDrawable).bitmap)
    }

    @Test
    fun newPositionKeepsTheBitmapAndMovesTheWindow() {
        call("start", config)
        val bitmap: Bitmap = service.crosshairBitmap!!
        call("update", config + mapOf("horizontal" to 10.0, "vertical" to -5.0))
        assertSame(bitmap, service.crosshairBitmap)
        val layout = service.crosshairView!!.layoutParams as WindowManager.LayoutParams
        val density = app.context.resources.displayMetrics.density
        // The offsets are multiplied by the screen density and truncated. At density 2.0,
        // horizontal 10 gives x 20 and vertical -5 gives y -10.
        assertEquals((10 * density).toInt() to (-5 * density).toInt(), layout.x to layout.y)
    }

    @Test
    fun stopRemovesTheOverlay() {
        call("start", config)
        val bitmap = service.crosshairBitmap!!
        assertEquals(listOf(true), call("stop"))
        assertEquals(emptyList<Any>(), views())
        assertTrue(bitmap.isRecycled)
        assertEquals("stopped", state()["state"])
        // After stop the harness no longer holds an overlay service, so a later update answers
        // false instead of redrawing.
        assertEquals(null, app.overlayService)
        assertEquals(listOf(false), call("update", config))
    }

    @Test
    fun withoutOverlayPermissionItStopsWithTheReason() {
        app.overlay(false)
        call("start", config)
        assertEquals(mapOf("state" to "stopped", "message" to "请先允许准星显示在其他应用上层", "alpha" to null), state())
        assertEquals(emptyList<Any>(), views())
        // A config without size answers invalid_config as the first element, instead of starting.
        assertEquals("invalid_config", (call("start", config - "size") as List<*>)[0])
    }
}
