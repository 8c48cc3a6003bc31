/*
 * Asks the Shizuku manager app for its binder by sending an explicit REQUEST_BINDER broadcast that
 * carries a UidGuardedBinder inside a Bundle. A request goes out only while the connector is not
 * released, the enabled check passes and Shizuku.pingBinder reports no live binder, and requests
 * are throttled. Each request gets a new requestId, and BinderConnectTask mode 1 acts only when
 * its id still matches. This is how cancelPendingRequest invalidates a request that is still in
 * flight.
 */
package app.dalranex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

public final class ShizukuBinderConnector {
    public final Context context;
    public final EnabledCheck enabledCheck;
    public final Handler handler;
    /**
     * Incremented on each sent request and on each cancel; a BinderConnectTask holding an older id
     * does nothing.
     */
    public int requestId;
    public boolean released;
    /**
     * Time of the last sent request, in elapsedRealtime milliseconds; 0 means none was sent, so
     * the next request skips the throttle.
     */
    public long lastRequestTime;

    public ShizukuBinderConnector(Context context, EnabledCheck enabledCheck) {
        this.context = context;
        this.enabledCheck = enabledCheck;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public final void cancelPendingRequest() {
        this.requestId++;
        this.lastRequestTime = 0L;
        // A null token removes every callback and message queued on this main-thread handler.
        this.handler.removeCallbacksAndMessages(null);
    }

    public final void requestBinder() {
        Context context = this.context;
        // If the ping throws, the binder counts as not alive, so the request still goes ahead.
        if (!this.released && this.enabledCheck.invoke()) {
            Object binderAlive;
            try {
                binderAlive = rikka.shizuku.Shizuku.pingBinder();
            } catch (Throwable th) {
                binderAlive = OverlayUtils.toFailure(th);
            }
            if (!(Boolean) (binderAlive instanceof kotlin.Result.Failure ? Boolean.FALSE : binderAlive)) {
                // For example, with the last request at 5000 ms and now at 5600 ms, 600 < 1000, so
                // this call returns without sending.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // Throttle requests to one per second
                if (this.lastRequestTime != 0L && elapsedRealtime - this.lastRequestTime < 1000L) {
                    return;
                }
                Object managerInfo;
                try {
                    managerInfo = context.getPackageManager().getApplicationInfo("moe.shizuku.privileged.api", 0);
                } catch (Throwable th) {
                    managerInfo = OverlayUtils.toFailure(th);
                }
                ApplicationInfo info = (ApplicationInfo) (managerInfo instanceof kotlin.Result.Failure ? null : managerInfo);
                // When the manager package is not installed the request stops here, before
                // lastRequestTime or requestId changes.
                if (info == null) {
                    return;
                }
                this.lastRequestTime = elapsedRealtime;
                // The time and id are updated before sending, so even a failed broadcast counts
                // toward the throttle and invalidates any older pending reply.
                int id = ++this.requestId;
                UidGuardedBinder binder = new UidGuardedBinder(info, this, id);
                Bundle bundle = new Bundle();
                bundle.putBinder("binder", binder);
                Intent intent = new Intent("rikka.shizuku.intent.action.REQUEST_BINDER");
                // The explicit component means only the manager's ShizukuReceiver gets the bundle
                // with the binder.
                intent.setComponent(new ComponentName("moe.shizuku.privileged.api", "moe.shizuku.manager.receiver.ShizukuReceiver"));
                intent.putExtra("data", bundle);
                Object outcome;
                try {
                    context.sendBroadcast(intent);
                    outcome = kotlin.Unit.INSTANCE;
                } catch (Throwable th) {
                    outcome = OverlayUtils.toFailure(th);
                }
                Throwable throwable = (outcome instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) outcome).exception : null);
                if (throwable != null) {
                    Log.w("ShizukuBinderConnector", "无法请求 Shizuku Binder", throwable);
                }
            }
        }
    }
}
