/*
 * Static one-line wrappers around WindowInsetsAnimation and Window calls from newer API levels,
 * each forwarding its arguments unchanged.
 */
package app.dalranex;

import android.graphics.Insets;
import android.view.Window;
import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

public abstract class WindowInsetsHelper {
    public static final void noop() {
    }

    public static final WindowInsetsAnimation.Bounds createInsetsBounds(Insets lowerBound, Insets upperBound) {
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }

    public static final WindowInsetsAnimation createInsetsAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }

    public static final void enableDecorFitsSystemWindows(Window window) {
        // Passing true makes the decor view fit its content inside the system window insets.
        window.setDecorFitsSystemWindows(true);
    }
}
