/*
 * Static wrappers that forward to newer platform APIs for fences, handwriting, package-manager
 * flags, ImageReader builders and back-callback registration. They do no API-level checks of their
 * own.
 */
package app.dalranex;

import android.content.pm.PackageManager;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class PlatformCompat {
    public static final void noop() {
    }

    public static final void awaitFenceForever(SyncFence syncFence) {
        // Blocks the calling thread until the fence signals, with no timeout.
        syncFence.awaitForever();
    }

    public static final void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static final PackageManager.ApplicationInfoFlags defaultApplicationFlags() {
        // AppListLoader uses these zero flags for its package lookups on API 33 and later.
        return PackageManager.ApplicationInfoFlags.of(0L);
    }

    public static final PackageManager.ResolveInfoFlags defaultResolveFlags() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static final ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static final void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, OnBackInvokedCallback onBackInvokedCallback) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(0, onBackInvokedCallback);
    }

    public static final void setImageBufferLimit(ImageReader.Builder builder) {
        // Caps the reader at 7 images acquired at the same time.
        builder.setMaxImages(7);
    }

    public static final void setImageUsage(ImageReader.Builder builder) {
        builder.setUsage(256L);
    }

    public static final void setPrivateImageFormat(ImageReader.Builder builder) {
        builder.setImageFormat(34);
    }

    public static final PackageManager.ApplicationInfoFlags metadataApplicationFlags() {
        // Differs from defaultApplicationFlags only in passing flag value 128 instead of 0.
        return PackageManager.ApplicationInfoFlags.of(128L);
    }
}
