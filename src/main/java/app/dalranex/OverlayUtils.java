package app.dalranex;

import com.lengmou.hzzhmotz.MainActivity;
import com.umeng.commonsdk.UMConfigure;

import kotlin.ResultKt;

public abstract class OverlayUtils {
    /**
     * Wraps th in kotlin.Result's failure box, which callers tell apart with instanceof.
     */
    public static final Object toFailure(Throwable th) {
        return ResultKt.createFailure(th);
    }

    /**
     * Umeng's pre-initialisation, which sends nothing; the app key and channel are left to Umeng's
     * own configuration.
     */
    public static final void prepareAnalytics(MainActivity activity) {
        UMConfigure.preInit(activity.getApplicationContext(), null, null);
    }
}
