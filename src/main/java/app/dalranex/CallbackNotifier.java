package app.dalranex;

import com.lengmou.hzzhmotz.MainActivity;

import java.util.List;

/**
 * Mode 0 reports the app_not_active error, mode 1 succeeds with false, any other mode succeeds
 * with true.
 */
public final class CallbackNotifier implements Runnable {
    public final int mode;
    public final X0.k_2 callback;

    public CallbackNotifier(X0.k_2 callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        X0.k_2 result = this.callback;
        switch (this.mode) {
            case 0: {
                List list = MainActivity.supportedGames;
                // Same code and message as the stale-session branch in BinderConnectTask.
                result.b("app_not_active", "\u8bf7\u8fd4\u56de\u5e94\u7528\u540e\u5237\u65b0\u6e38\u620f\u5217\u8868", null);
                return;
            }
            case 1: {
                result.c(Boolean.FALSE);
                return;
            }
            default: {
                result.c(Boolean.TRUE);
                return;
            }
        }
    }
}
