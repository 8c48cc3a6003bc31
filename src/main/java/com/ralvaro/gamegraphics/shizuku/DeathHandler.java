/*
 * Clears the manager's cached service so later calls find no connection, then reports NotRunning
 * with a null message, but only while the manager is enabled.
 */
package com.ralvaro.gamegraphics.shizuku;

import graphics.ServiceState;

import rikka.shizuku.Shizuku;

/**
 * The Shizuku server died: the user service died with it.
 */
public final class DeathHandler implements Shizuku.OnBinderDeadListener {
    public final PrivilegedServiceManager manager;

    public DeathHandler(PrivilegedServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onBinderDead() {
        this.manager.service = null;
        if (this.manager.enabled) {
            this.manager.callback.invoke(ServiceState.NotRunning, null);
        }
    }
}
