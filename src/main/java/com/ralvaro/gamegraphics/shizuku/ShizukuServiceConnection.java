/*
 * Receives Shizuku's bind callbacks for PrivilegedServiceManager. It stores the service proxy and
 * reports Ready or Error on connect, and clears the proxy and rechecks status on disconnect.
 */
package com.ralvaro.gamegraphics.shizuku;

import graphics.ServiceState;

import status.StatusCallback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class ShizukuServiceConnection implements ServiceConnection {
    public final PrivilegedServiceManager manager;

    public ShizukuServiceConnection(PrivilegedServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        // When the manager is disabled, the binder is dropped and service stays null.
        if (this.manager.enabled) {
            // Error is reported only when the binder yields no proxy.
            IPrivilegedService service = this.manager.service = IPrivilegedService.Stub.asInterface(binder);
            StatusCallback callback = this.manager.callback;
            if (service != null) {
                callback.invoke(ServiceState.Ready, null);
            } else {
                callback.invoke(ServiceState.Error, "无法连接 Shizuku 特权服务");
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.manager.service = null;
        // Rerunning the checks can call bind again, so a lost service is rebound while the manager
        // stays enabled.
        this.manager.refreshStatus();
    }
}
