/*
 * A Runnable that answers a Flutter MethodChannel.Result exactly once: mode 0 sends the
 * app_not_active error, mode 1 sends success(false), and any other mode sends success(true).
 */
package app.dalranex;

import io.flutter.plugin.common.MethodChannel;

public final class CallbackNotifier implements Runnable {
    public final int mode;
    public final MethodChannel.Result callback;

    public CallbackNotifier(MethodChannel.Result callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MethodChannel.Result result = this.callback;
        switch (this.mode) {
            case 0: {
                // AppListLoader posts this mode when the session check fails partway through
                // building the list.
                result.error("app_not_active", "\u8bf7\u8fd4\u56de\u5e94\u7528\u540e\u5237\u65b0\u6e38\u620f\u5217\u8868", null);
                return;
            }
            case 1: {
                result.success(Boolean.FALSE);
                return;
            }
            default: {
                result.success(Boolean.TRUE);
                return;
            }
        }
    }
}
