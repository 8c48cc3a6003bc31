// Stand-in for the Shizuku manager app and its server (moe.shizuku.privileged.api, not served).
// On a phone the manager answers the app's binder request with the server's binder, and the
// server, running with shell rights, keeps the app's permission and runs its user services. Here
// the manager is installed in Robolectric's package manager, the server runs in this process and
// a run sets whether it is running and how the permission prompt is answered.
package moe.shizuku.manager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ShizukuStandIn {
    public static final String MANAGER_PACKAGE = "moe.shizuku.privileged.api";
    public static final String REQUEST_BINDER = "rikka.shizuku.intent.action.REQUEST_BINDER";
    private static final ComponentName LAUNCHER = new ComponentName(MANAGER_PACKAGE, "moe.shizuku.manager.MainActivity");

    public enum Permission { NOT_ASKED, GRANTED, DENIED }

    public static final Server server = new Server();
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getBundleExtra("data");
            IBinder binder = data != null ? data.getBinder("binder") : null;
            if (binder == null) {
                return;
            }
            // As the manager does: transaction 1, one way, with the server's binder and the
            // manager's own package path; a stopped server has no binder to hand over.
            Parcel reply = Parcel.obtain();
            try {
                reply.writeStrongBinder(server.running ? server : null);
                reply.writeString(context.getPackageCodePath());
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, reply, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException ignored) {
            } finally {
                reply.recycle();
            }
        }
    };
    private static Context registeredContext;

    /** Installs the manager under the given uid, with a launcher activity and its receiver. */
    public static void install(Context context, int uid, long installTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = MANAGER_PACKAGE;
        info.firstInstallTime = installTime;
        info.lastUpdateTime = installTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MANAGER_PACKAGE;
        info.applicationInfo.uid = uid;
        ShadowPackageManager packages = Shadows.shadowOf(context.getPackageManager());
        packages.installPackage(info);
        packages.addActivityIfNotPresent(LAUNCHER);
        IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(LAUNCHER, launch);
        if (registeredContext != context.getApplicationContext()) {
            registeredContext = context.getApplicationContext();
            registeredContext.registerReceiver(receiver, new IntentFilter(REQUEST_BINDER), Context.RECEIVER_EXPORTED);
        }
    }

    /** The manager answering from this process, as it does for the app's binder request. */
    public static void install(Context context) {
        install(context, Process.myUid(), System.currentTimeMillis());
    }

    public static void uninstall(Context context) {
        ShadowPackageManager packages = Shadows.shadowOf(context.getPackageManager());
        packages.removeActivity(LAUNCHER);
        packages.removePackage(MANAGER_PACKAGE);
        if (registeredContext != null) {
            registeredContext.unregisterReceiver(receiver);
            registeredContext = null;
        }
        server.stop();
    }

    /** The server as the manager keeps it: user services, the app's permission and its prompt. */
    public static final class Server extends IShizukuService.Stub {
        public volatile boolean running;
        public Permission permission = Permission.NOT_ASKED;
        /** How many permission prompts the app has asked for. */
        public int prompts;
        private Integer openPrompt;
        private IShizukuApplication application;
        private final List<DeathRecipient> deathRecipients = new ArrayList<>();
        private final Map<String, IShizukuServiceConnection> userServices = new HashMap<>();

        public void start() {
            running = true;
        }

        /** Stops the server: its user services and the app's link to it die with it. */
        public void stop() {
            if (!running) {
                return;
            }
            running = false;
            application = null;
            openPrompt = null;
            endUserServices();
            for (DeathRecipient recipient : new ArrayList<>(deathRecipients)) {
                recipient.binderDied();
            }
            deathRecipients.clear();
        }

        /**
         * Sets the permission; an open prompt is answered once it is granted or denied. Taking a
         * granted permission back ends the app's user services.
         */
        public void setPermission(Permission permission) {
            this.permission = permission;
            if (permission != Permission.GRANTED) {
                endUserServices();
            }
            if (openPrompt != null && permission != Permission.NOT_ASKED) {
                int requestCode = openPrompt;
                openPrompt = null;
                answer(requestCode);
            }
        }

        private void endUserServices() {
            for (IShizukuServiceConnection connection : new ArrayList<>(userServices.values())) {
                try {
                    connection.died();
                } catch (RemoteException ignored) {
                }
            }
            userServices.clear();
        }

        private void answer(int requestCode) {
            Bundle result = new Bundle();
            result.putBoolean("shizuku:request-permission-reply-allowed", permission == Permission.GRANTED);
            try {
                application.dispatchRequestPermissionResult(requestCode, result);
            } catch (RemoteException ignored) {
            }
        }

        @Override
        public boolean pingBinder() {
            return running;
        }

        @Override
        public boolean isBinderAlive() {
            return running;
        }

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            deathRecipients.add(recipient);
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            return deathRecipients.remove(recipient);
        }

        @Override
        public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
            this.application = application;
            Bundle reply = new Bundle();
            reply.putInt("shizuku:attach-reply-uid", getUid());
            reply.putInt("shizuku:attach-reply-version", getVersion());
            reply.putInt("shizuku:attach-reply-patch-version", 0);
            reply.putString("shizuku:attach-reply-secontext", "u:r:shell:s0");
            reply.putBoolean("shizuku:attach-reply-permission-granted", checkSelfPermission());
            reply.putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", shouldShowRequestPermissionRationale());
            application.bindApplication(reply);
        }

        @Override
        public int getVersion() {
            return 13;
        }

        /** The shell's uid, which the server runs as. */
        @Override
        public int getUid() {
            return 2000;
        }

        @Override
        public boolean checkSelfPermission() {
            return permission == Permission.GRANTED;
        }

        @Override
        public boolean shouldShowRequestPermissionRationale() {
            return permission == Permission.DENIED;
        }

        /** Opens a prompt; one already answered by the run is answered at once. */
        @Override
        public void requestPermission(int requestCode) {
            prompts++;
            if (permission == Permission.NOT_ASKED) {
                openPrompt = requestCode;
            } else {
                answer(requestCode);
            }
        }

        /**
         * Runs the user service in this process: the class named in the arguments, connected. As
         * the server does, it refuses an app without the permission.
         */
        @Override
        public int addUserService(IShizukuServiceConnection connection, Bundle args) throws RemoteException {
            if (permission != Permission.GRANTED) {
                throw new SecurityException("Permission denial: the app has no Shizuku permission");
            }
            ComponentName component = args.getParcelable("shizuku:user-service-arg-component");
            IBinder service;
            try {
                service = (IBinder) Class.forName(component.getClassName()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no user service " + component.getClassName(), e);
            }
            userServices.put(component.getClassName(), connection);
            connection.connected(service);
            return 0;
        }

        @Override
        public int removeUserService(IShizukuServiceConnection connection, Bundle args) throws RemoteException {
            ComponentName component = args.getParcelable("shizuku:user-service-arg-component");
            IShizukuServiceConnection removed = userServices.remove(component.getClassName());
            if (removed != null) {
                removed.died();
            }
            return 0;
        }

        @Override
        public int checkPermission(String permission) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getSELinuxContext() {
            return "u:r:shell:s0";
        }

        @Override
        public String getSystemProperty(String name, String defaultValue) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setSystemProperty(String name, String value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void exit() {
            stop();
        }

        @Override
        public void attachUserService(IBinder binder, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void dispatchPackageChanged(Intent intent) {
        }

        @Override
        public boolean isHidden(int uid) {
            return false;
        }

        @Override
        public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getFlagsForUid(int uid, int mask) {
            return 0;
        }

        @Override
        public void updateFlagsForUid(int uid, int mask, int value) {
            throw new UnsupportedOperationException();
        }
    }
}
