/*
 * Wraps one private SharedPreferences file chosen by kind: kind 1 opens game_configs, and any
 * other kind opens game_configuration.
 */
package app.dalranex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public final class LaunchedGamesStore {
    public final SharedPreferences preferences;

    public LaunchedGamesStore(Context context, int kind) {
        switch (kind) {
            case 1:
                this.preferences = context.getSharedPreferences("game_configs", 0);
                return;
            default:
                this.preferences = context.getSharedPreferences("game_configuration", 0);
                return;
        }
    }

    public final void recordLaunchedGame(String packageName) {
        Set emptySet = kotlin.collections.SetsKt.emptySet();
        SharedPreferences prefs = this.preferences;
        Set<String> storedGames = prefs.getStringSet("launched_games", emptySet);
        Set launchedGames = kotlin.collections.CollectionsKt.toMutableSet(storedGames != null ? storedGames : emptySet);
        // Nothing is recorded until shizuku_install_time has been stored in the same file. The
        // stored set is copied into a mutable set first, because a set returned by getStringSet
        // must not be modified.
        if (!prefs.contains("shizuku_install_time")) {
            return;
        }
        launchedGames.add(packageName);
        prefs.edit().putStringSet("launched_games", launchedGames).apply();
    }
}
