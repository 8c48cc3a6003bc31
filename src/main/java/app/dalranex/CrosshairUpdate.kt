/*
 * Applies one crosshair configuration to the overlay service. It renders a new bitmap off the main
 * thread only when the look changed, then adds the overlay view or updates its layout. requestId
 * is compared with the service's generation after rendering, so a superseded or stopped request
 * drops its work. A failure stops the overlay only while this request is still current. A rendered
 * bitmap passes to the service only once it is installed; on every other path, finally recycles
 * it.
 */
package app.dalranex

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.lengmou.hzzhmotz.CrosshairOverlayService
import com.lengmou.hzzhmotz.CrosshairOverlayService.Companion.running
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CrosshairUpdate(
    private val service: CrosshairOverlayService,
    private val config: CrosshairOverlayConfig,
    private val requestId: Int,
) {
    suspend fun run() {
        // Freshly rendered bitmap not yet handed over to the service; recycled on every exit.
        var pendingBitmap: Bitmap? = null
        try {
            service.checkPreconditions()

            val existingSettings = service.currentSettings
            // Only style, color and thickness decide the bitmap, so a change limited to other
            // settings skips rendering and goes straight to applyLayout.
            val canReuseBitmap = service.crosshairBitmap != null &&
                existingSettings != null &&
                existingSettings.style == config.style &&
                existingSettings.color == config.color &&
                existingSettings.thickness == config.thickness

            if (!canReuseBitmap) {
                val bitmap = withContext(Dispatchers.Default) {
                    service.renderBitmap(config).also { pendingBitmap = it }
                }

                // Rendering can finish after the overlay stopped or a newer request bumped the
                // generation; returning here leaves pendingBitmap set, so finally recycles the
                // unused bitmap.
                if (!running || requestId != service.generation) {
                    return
                }

                val oldBitmap = service.crosshairBitmap
                service.crosshairBitmap = bitmap
                // Cleared once the service owns the bitmap, so finally does not recycle the bitmap
                // now on screen.
                pendingBitmap = null
                service.crosshairView?.setImageBitmap(bitmap)
                // The old bitmap is recycled only after the view shows the new one, so the view
                // never draws a recycled bitmap.
                oldBitmap?.recycle()
            }

            applyLayout()
        } catch (error: CancellationException) {
            // Cancellation is rethrown unchanged so it is not treated as a failure that stops the
            // overlay.
            throw error
        } catch (error: Exception) {
            // A stale request's failure must not stop an overlay that a newer request now
            // controls.
            if (requestId == service.generation) {
                service.stopOverlay(error.message ?: "准星更新失败")
            }
        } finally {
            pendingBitmap?.recycle()
        }
    }

    private suspend fun applyLayout() {
        // A newer request or a stopped overlay makes this update stale.
        if (!running || requestId != service.generation) {
            return
        }

        service.checkPreconditions()

        service.currentSettings = config
        val layoutParams = service.buildLayoutParams(config)
        val view = service.crosshairView

        // The first update creates and attaches the ImageView; later updates only change the
        // layout params of the existing view.
        if (view == null) {
            val imageView = ImageView(service).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                setImageBitmap(service.crosshairBitmap)
            }
            service.windowManager.addView(imageView, layoutParams)
            service.crosshairView = imageView
        } else {
            service.windowManager.updateViewLayout(view, layoutParams)
        }

        CrosshairOverlayService.publishState("running", null, layoutParams.alpha)
    }

}
