/*
 * Turns MainActivity.supportedGames, a list of pairs of package name and default name, into a list
 * of maps for a Flutter MethodChannel reply. Each package is looked up in the PackageManager. An
 * installed label replaces the default name, and a PNG icon is added when the package exists. The
 * finished list is posted to BinderConnectTask on the UI thread, which checks the session again
 * before replying. Any exception posts LoadFailureNotifier instead.
 */
package app.dalranex;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.profileinstaller.ProfileInstaller;

import com.lengmou.hzzhmotz.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Mode 0 builds the game list for MainActivity off the UI thread; any other mode passes target,
 * sessionId and callback to the target DiagnosticsCallback's onResultReceived.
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
            ((ProfileInstaller.DiagnosticsCallback) this.target).onResultReceived(this.sessionId, this.callback);
            return;
        }
        MainActivity mainActivity = (MainActivity) this.target;
        int sessionId = this.sessionId;
        MethodChannel.Result result = (MethodChannel.Result) this.callback;
        try {
            List games = MainActivity.supportedGames;
            // Presizes the output to the size of the games list; collectionSizeOrDefault falls
            // back to 10 only for an Iterable that is not a Collection.
            ArrayList arrayList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(games, 10));
            Iterator it = games.iterator();
            while (it.hasNext()) {
                kotlin.Pair entry = (kotlin.Pair) it.next();
                String packageName = (String) entry.getFirst();
                String name = (String) entry.getSecond();
                // Stop as soon as the activity is no longer the one that asked for the list
                if (!mainActivity.resumed || sessionId != mainActivity.lifecycleGeneration || !mainActivity.isPrivacyConsentAgreed()) {
                    mainActivity.runOnUiThread(new CallbackNotifier(result, 0));
                    return;
                }

                ApplicationInfo applicationInfo;
                try {
                    // On API 33 and later the ApplicationInfoFlags overload is used with flags 0,
                    // and older releases use the int overload, also with 0.
                    if (Build.VERSION.SDK_INT < 33) {
                        applicationInfo = mainActivity.getPackageManager().getApplicationInfo(packageName, 0);
                    } else {
                        applicationInfo = mainActivity.getPackageManager().getApplicationInfo(packageName, PlatformCompat.defaultApplicationFlags());
                    }
                } catch (PackageManager.NameNotFoundException notFound) {
                    applicationInfo = null;
                }

                String label = null;
                if (applicationInfo != null) {
                    CharSequence loadLabel = applicationInfo.loadLabel(mainActivity.getPackageManager());
                    if (loadLabel != null) {
                        String labelText = loadLabel.toString();
                        if (labelText != null) {
                            // The label is trimmed. For example, "  Foo " becomes "Foo" and
                            // replaces the default name, while a label that is blank after
                            // trimming keeps the default from supportedGames.
                            label = kotlin.text.StringsKt.trim((CharSequence) labelText).toString();
                        }
                    }
                }

                if (label == null) {
                    label = "";
                }

                if (label.length() != 0) {
                    name = label;
                }

                kotlin.Pair namePair = new kotlin.Pair("name", name);
                kotlin.Pair packagePair = new kotlin.Pair("packageName", packageName);
                byte[] icon = null;
                if (applicationInfo != null) {
                    icon = mainActivity.getAppIconPng(applicationInfo);
                }
                kotlin.Pair iconPair = new kotlin.Pair("icon", icon);
                boolean installed = applicationInfo != null;

                // Each entry is a map with exactly four keys: name, packageName, icon (PNG bytes,
                // or null when not installed) and installed.
                arrayList.add(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[] {namePair, packagePair, iconPair, new kotlin.Pair("installed", installed)}));
            }

            // Delivery happens only after BinderConnectTask mode 0 checks the same session
            // conditions again on the UI thread.
            mainActivity.runOnUiThread(new BinderConnectTask(mainActivity, sessionId, result, arrayList));
        } catch (Exception ex) {
            // Only Exception is caught; such a failure is reported to the Flutter result on the UI
            // thread instead of escaping the runnable.
            mainActivity.runOnUiThread(new LoadFailureNotifier(result, ex));
        }
    }
}
