/*
 * Posted to the UI thread in one of two roles, chosen by the constructor. The MainActivity
 * constructor (mode 0) delivers a finished game list to a Flutter result. The
 * ShizukuBinderConnector constructor (mode 1) checks a received binder before handing it to the
 * Shizuku library. When it runs, each mode first confirms that its sessionId still matches the
 * owner's lifecycleGeneration or requestId. A stale mode 0 task answers with an error, and a stale
 * mode 1 task does nothing.
 */
package app.dalranex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.util.Log;

import com.lengmou.hzzhmotz.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

public final class BinderConnectTask implements Runnable {
    /**
     * The meaning of these fields depends on mode: in mode 0 they are the game list, the activity
     * and the Result; in mode 1 they are the ApplicationInfo, the connector and the IBinder.
     */
    public final Object data;
    public final int mode;
    public final Object owner;
    public final int sessionId;
    public final Object payload;

    public BinderConnectTask(MainActivity mainActivity, int sessionId, MethodChannel.Result result, ArrayList games) {
        this.mode = 0;
        this.owner = mainActivity;
        this.sessionId = sessionId;
        this.payload = result;
        this.data = games;
    }

    public BinderConnectTask(ShizukuBinderConnector shizukuBinderConnector, int requestId, UidGuardedBinder uidGuardedBinder, IBinder iBinder, ApplicationInfo applicationInfo) {
        this.mode = 1;
        this.owner = shizukuBinderConnector;
        this.sessionId = requestId;
        this.payload = iBinder;
        this.data = applicationInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.owner;
                int sessionId = this.sessionId;
                MethodChannel.Result result = (MethodChannel.Result) this.payload;
                ArrayList games = (ArrayList) this.data;
                // These are the same three conditions AppListLoader checks, repeated because the
                // activity may pause or change generation while this task waits in the UI queue.
                if (activity.resumed && sessionId == activity.lifecycleGeneration && activity.isPrivacyConsentAgreed()) {
                    // The list is kept in cachedGames only when it is actually
                    // delivered.
                    MainActivity.cachedGames = games;
                    // Because cachedGames is written only on this path, it never holds a list from
                    // a session that was no longer active.
                    result.success(games);
                } else {
                    // Uses the same app_not_active error code that CallbackNotifier mode 0 sends
                    // when the load stops early.
                    result.error("app_not_active", "请返回应用后刷新游戏列表", null);
                }
                return;
            }
            default: {
                ApplicationInfo applicationInfo = (ApplicationInfo) this.data;
                ShizukuBinderConnector connector = (ShizukuBinderConnector) this.owner;
                Context context = connector.context;
                // Proceeds only while the connector is not released, this task's id still equals
                // connector.requestId, and the enabled check passes; requestBinder and
                // cancelPendingRequest both change requestId.
                if (!connector.released && connector.requestId == this.sessionId && connector.enabledCheck.invoke()) {
                    Object sameUid;
                    try {
                        // The binder is accepted only if the uid in the ApplicationInfo passed in
                        // equals the uid of the installed Shizuku manager package. A lookup that
                        // throws counts as a mismatch.
                        sameUid = context.getPackageManager().getApplicationInfo("moe.shizuku.privileged.api", 0).uid == applicationInfo.uid;
                    } catch (Throwable th) {
                        sameUid = OverlayUtils.toFailure(th);
                    }
                    if ((Boolean) (sameUid instanceof kotlin.Result.Failure ? Boolean.FALSE : sameUid)) {
                        IBinder binder = (IBinder) this.payload;
                        if (binder != null) {
                            Object alive;
                            try {
                                // A dead binder, or one whose ping throws, is ignored without
                                // logging.
                                alive = binder.pingBinder();
                            } catch (Throwable th) {
                                alive = OverlayUtils.toFailure(th);
                            }
                            if ((Boolean) (alive instanceof kotlin.Result.Failure ? Boolean.FALSE : alive)) {
                                Object outcome;
                                try {
                                    // Hands the binder to the Shizuku library with this app's
                                    // package name. A failure is only logged as a warning under
                                    // the ShizukuBinderConnector tag.
                                    rikka.shizuku.Shizuku.onBinderReceived(binder, context.getPackageName());
                                    outcome = kotlin.Unit.INSTANCE;
                                } catch (Throwable th) {
                                    outcome = OverlayUtils.toFailure(th);
                                }
                                Throwable throwable = (outcome instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) outcome).exception : null);
                                if (throwable != null) {
                                    Log.w("ShizukuBinderConnector", "连接 Shizuku Binder 失败", throwable);
                                }
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
