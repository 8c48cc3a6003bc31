package com.ralvaro.gamegraphics.shizuku;

import rikka.shizuku.Shizuku;

/**
 * A binder from the Shizuku manager arrived: the status is checked again, which binds once all
 * steps pass.
 */
public final class BindHandler implements Shizuku.OnBinderReceivedListener {
    public final PrivilegedServiceManager manager;

    public BindHandler(PrivilegedServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onBinderReceived() {
        this.manager.refreshStatus();
    }
}
