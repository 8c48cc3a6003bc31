package app.dalranex;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.lengmou.hzzhmotz.SplashActivity;

import io.flutter.embedding.android.FlutterActivityAndFragmentDelegate;
import io.flutter.embedding.android.FlutterView;

/**
 * Mode 0 delays splash navigation until the first frame; mode 1 holds back drawing of the Flutter
 * view while delegate.isFlutterUiDisplayed is false.
 */
public final class PreDrawGate implements ViewTreeObserver.OnPreDrawListener {
    public final int mode;
    public final Object target;
    public final View view;

    public PreDrawGate(ImageView imageView, SplashActivity splashActivity) {
        this.mode = 0;
        this.view = imageView;
        this.target = splashActivity;
    }

    @Override // android.view.ViewTreeObserver.OnPreDrawListener
    public final boolean onPreDraw() {
        View view = this.view;
        switch (this.mode) {
            case 0: {
                ((ImageView) view).getViewTreeObserver().removeOnPreDrawListener(this);
                // The listener was detached just above, so navigation is posted only once.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                SplashActivity splashActivity = (SplashActivity) this.target;
                // Keep the splash visible for at least 1200 ms
                long remaining = 1200L - (elapsedRealtime - splashActivity.startTime);
                // E.g. start 1000 ms, now 1500 ms gives 700 ms; now 2500 ms gives -300, clamped to
                // 0.
                long delay = remaining < 0L ? 0L : remaining;
                splashActivity.handler.postDelayed(splashActivity.navigateRunnable, delay);
                return true;
            }
            default: {
                FlutterActivityAndFragmentDelegate delegate = (FlutterActivityAndFragmentDelegate) this.target;
                // Returning false cancels this frame; the listener is detached only once the UI is
                // displayed and activePreDrawListener is still set, which is then cleared.
                if (delegate.isFlutterUiDisplayed && delegate.activePreDrawListener != null) {
                    ((FlutterView) view).getViewTreeObserver().removeOnPreDrawListener(this);
                    delegate.activePreDrawListener = null;
                }
                return delegate.isFlutterUiDisplayed;
            }
        }
    }

    public PreDrawGate(FlutterActivityAndFragmentDelegate delegate, FlutterView flutterView) {
        this.mode = 1;
        this.target = delegate;
        this.view = flutterView;
    }
}
