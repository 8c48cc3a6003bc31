package com.ralvaro.gamegraphics.shizuku;

import graphics.ServiceState;

import rikka.shizuku.Shizuku;

import android.content.pm.PackageManager;

/**
 * The answer to the permission prompt: a grant binds at once, a refusal is reported.
 */
public final class RetryHandler implements Shizuku.OnRequestPermissionResultListener {
    public final PrivilegedServiceManager manager;

    public RetryHandler(PrivilegedServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onRequestPermissionResult(int requestCode, int grantResult) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            this.manager.bind();
        } else if (this.manager.enabled) {
            this.manager.callback.invoke(ServiceState.PermissionDenied, null);
        }
    }
}
