package app.dalranex;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.profileinstaller.DeviceProfileWriter;

import com.lengmou.hzzhmotz.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Mode 0 builds the game list for MainActivity off the UI thread; any other mode passes target,
 * sessionId and callback to DeviceProfileWriter.a.
 */
public final class AppListLoader implements Runnable {
    public final int mode;
    public final Object target;
    public final int sessionId;
    public final Object callback;

    public AppListLoader(Object target, int sessionId, int mode, Object callback) {
        this.mode = mode;
        this.target = target;
        this.sessionId = sessionId;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.mode != 0) {
            Object callback = this.callback;
            DeviceProfileWriter.a((DeviceProfileWriter) this.target, this.sessionId, callback);
            return;
        }
        MainActivity mainActivity = (MainActivity) this.target;
        int sessionId = this.sessionId;
        X0.k_2 result = (X0.k_2) this.callback;
        try {
            List games = MainActivity.supportedGames;
            // One map per supported game, keyed name, packageName, icon and installed, in
            // supportedGames order.
            ArrayList arrayList = new ArrayList(h1.k_2.N(games));
            Iterator it = games.iterator();
            while (it.hasNext()) {
                g1.d entry = (g1.d) it.next();
                String packageName = (String) entry.a;
                String name = (String) entry.b;
                // Stop as soon as the activity is no longer the one that asked for the list
                if (!mainActivity.resumed || sessionId != mainActivity.lifecycleGeneration || !mainActivity.isPrivacyConsentAgreed()) {
                    // A stale session answers with the app_not_active error, never with a partial
                    // list.
                    mainActivity.runOnUiThread(new CallbackNotifier(result, 0));
                    return;
                }

                ApplicationInfo applicationInfo;
                try {
                    // The int-flags overload is deprecated from API 33, so newer devices pass
                    // ApplicationInfoFlags.
                    if (Build.VERSION.SDK_INT < 33) {
                        applicationInfo = mainActivity.getPackageManager().getApplicationInfo(packageName, 0);
                    } else {
                        applicationInfo = mainActivity.getPackageManager().getApplicationInfo(packageName, PlatformCompat.defaultApplicationFlags());
                    }
                } catch (PackageManager.NameNotFoundException notFound) {
                    // A missing package is not an error: the entry stays, with installed false and
                    // a null icon.
                    applicationInfo = null;
                }

                String label = null;
                if (applicationInfo != null) {
                    CharSequence loadLabel = applicationInfo.loadLabel(mainActivity.getPackageManager());
                    if (loadLabel != null) {
                        String labelText = loadLabel.toString();
                        if (labelText != null) {
                            label = A1.e.d0(labelText).toString();
                        }
                    }
                }

                if (label == null) {
                    label = "";
                }

                // An empty or missing label keeps the name from supportedGames.
                if (label.length() != 0) {
                    name = label;
                }

                g1.d namePair = new g1.d("name", name);
                g1.d packagePair = new g1.d("packageName", packageName);
                byte[] icon = null;
                if (applicationInfo != null) {
                    icon = mainActivity.getAppIconPng(applicationInfo);
                }
                g1.d iconPair = new g1.d("icon", icon);
                boolean installed = applicationInfo != null;

                arrayList.add(h1.v.V(new g1.d[] {namePair, packagePair, iconPair, new g1.d("installed", installed)}));
            }

            // BinderConnectTask checks the session again on the UI thread, since the activity may
            // pause before the post runs.
            mainActivity.runOnUiThread(new BinderConnectTask(mainActivity, sessionId, result, arrayList));
        } catch (Exception ex) {
            // Any other failure goes to result on the UI thread.
            mainActivity.runOnUiThread(new C1.c(2, result, ex));
        }
    }
}
