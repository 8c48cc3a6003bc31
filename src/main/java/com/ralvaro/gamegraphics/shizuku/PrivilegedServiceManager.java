/*
 * Manages the connection to a Shizuku user service that runs PrivilegedService, and offers suspend
 * helpers that run its calls on the IO dispatcher. refreshStatus checks in order that the Shizuku
 * app is installed, that its binder answers and that permission is granted. It reports the first
 * check that fails through the status callback, or calls bind when all pass. bind asks Shizuku to
 * start the service. ShizukuServiceConnection later fills in service and reports Ready. The action
 * classes only read service, so they return exit code 1 until that has happened. Both
 * refreshStatus and bind do nothing while enabled is false or the enabled check returns false.
 */
package com.ralvaro.gamegraphics.shizuku;

import app.dalranex.EnabledCheck;
import graphics.ServiceState;

import status.StatusCallback;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import rikka.shizuku.Shizuku;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class PrivilegedServiceManager {
    public final Context context;
    public final EnabledCheck enabledCheck;
    public final StatusCallback callback;
    /**
     * Gates bind, refreshStatus and onServiceConnected; while false, a connection that arrives is
     * not stored.
     */
    public boolean enabled;
    /**
     * Null until onServiceConnected stores a proxy, and set back to null on disconnect.
     */
    public IPrivilegedService service;
    public final Shizuku.UserServiceArgs serviceArgs;
    public final ShizukuServiceConnection connection;
    public final DeathHandler deathHandler;
    public final BindHandler bindHandler;
    public final RetryHandler retryHandler;

    public PrivilegedServiceManager(Context context, EnabledCheck enabledCheck, StatusCallback callback) {
        this.context = context;
        this.enabledCheck = enabledCheck;
        this.callback = callback;
        // Describes a non-daemon service with its own process name suffix. Shizuku uses the
        // version number to tell this service build apart from one that is already running.
        Shizuku.UserServiceArgs args = new Shizuku.UserServiceArgs(new ComponentName(context, PrivilegedService.class));
        args.daemon(false);
        args.processNameSuffix("game_service");
        args.version(4);
        this.serviceArgs = args;
        this.connection = new ShizukuServiceConnection(this);
        this.deathHandler = new DeathHandler(this);
        this.bindHandler = new BindHandler(this);
        this.retryHandler = new RetryHandler(this);
    }

    public final void bind() {
        if (this.enabled && this.enabledCheck.invoke()) {
            // When already connected, this reports Ready again instead of binding a second time.
            if (this.service != null) {
                this.callback.invoke(ServiceState.Ready, null);
                return;
            }

            this.callback.invoke(ServiceState.Connecting, null);
            try {
                // Binding is asynchronous, and success arrives later in ShizukuServiceConnection.
                // Only a synchronous failure is reported here, as Error with the exception
                // message, which may be null.
                Shizuku.bindUserService(this.serviceArgs, this.connection);
            } catch (Throwable e) {
                this.callback.invoke(ServiceState.Error, e.getMessage());
            }
        }
    }

    /**
     * Runs the given operation through WithServiceAction on the IO dispatcher and suspends the
     * caller until it finishes.
     */
    public final Object withService(Function1 operation, Continuation completion) {
        return BuildersKt.withContext(Dispatchers.getIO(), new WithServiceAction(this, operation, null), completion);
    }

    public final boolean isInstalled() {
        try {
            // The package lookup throws when the Shizuku app is absent, so any exception counts as
            // not installed.
            this.context.getPackageManager().getApplicationInfo("moe.shizuku.privileged.api", 0);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Resolves to a CommandResult; failures of the service call come back as exit code 1 rather
     * than as a thrown exception.
     */
    public final Object execute(java.util.List commands, Continuation completion) {
        return BuildersKt.withContext(Dispatchers.getIO(), new ExecCommandAction(this, commands, null), completion);
    }

    public final Object readFile(String path, Continuation completion) {
        return BuildersKt.withContext(Dispatchers.getIO(), new ReadFileAction(this, path, null), completion);
    }

    public final void refreshStatus() {
        if (this.enabled && this.enabledCheck.invoke()) {
            if (!this.isInstalled()) {
                this.callback.invoke(ServiceState.NotInstalled, null);
                return;
            }

            boolean running;
            try {
                // A ping that throws is treated the same as a dead binder.
                running = Shizuku.pingBinder();
            } catch (Throwable e) {
                running = false;
            }
            if (!running) {
                this.callback.invoke(ServiceState.NotRunning, null);
                return;
            }

            int permission;
            try {
                permission = Shizuku.checkSelfPermission();
            } catch (Throwable e) {
                // A failed permission check is treated as not granted.
                permission = PackageManager.PERMISSION_DENIED;
            }
            // Binding is attempted only with granted permission; any other value reports
            // PermissionRequired.
            if (permission == PackageManager.PERMISSION_GRANTED) {
                this.bind();
            } else {
                this.callback.invoke(ServiceState.PermissionRequired, null);
            }
        }
    }

    /**
     * The bytes are Base64-encoded inside WriteFileAction before they cross the binder.
     */
    public final Object writeFile(String path, byte[] contentBytes, Continuation completion) {
        return BuildersKt.withContext(Dispatchers.getIO(), new WriteFileAction(this, path, contentBytes, null), completion);
    }
}
