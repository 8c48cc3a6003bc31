package app.dalranex;

import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

/**
 * Sent to the Shizuku manager with the binder request. The manager answers with the first call
 * transaction, carrying its server binder; an answer from any other uid is ignored.
 */
public final class UidGuardedBinder extends Binder {
    public final ApplicationInfo managerInfo;
    public final ShizukuBinderConnector connector;
    public final int requestId;

    public UidGuardedBinder(ApplicationInfo managerInfo, ShizukuBinderConnector connector, int requestId) {
        this.managerInfo = managerInfo;
        this.connector = connector;
        this.requestId = requestId;
    }

    @Override
    protected final boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != FIRST_CALL_TRANSACTION) {
            return false;
        }
        if (Binder.getCallingUid() == this.managerInfo.uid) {
            IBinder binder = data.readStrongBinder();
            this.connector.handler.post(new BinderConnectTask(this.connector, this.requestId, this, binder, this.managerInfo));
        }
        return true;
    }
}
