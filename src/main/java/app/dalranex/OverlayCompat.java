/*
 * Static wrappers for newer platform calls that create an ImageReader, relax the status bar
 * contrast and start CrosshairOverlayService in the foreground.
 */
package app.dalranex;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.media.ImageReader;
import android.view.Window;

import com.lengmou.hzzhmotz.CrosshairOverlayService;

public abstract class OverlayCompat {
    public static final ImageReader createImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, 1, 3, 768L);
    }

    public static final void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static final void startOverlayForeground(CrosshairOverlayService crosshairOverlayService, Notification notification) {
        // Uses the fixed notification id 2041 and the special-use foreground service type, so a
        // repeated call updates the same notification.
        crosshairOverlayService.startForeground(2041, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
