package app.dalranex;

import io.flutter.plugin.common.MethodChannel;

/**
 * Reports a failed game-list load to the waiting result, on the UI thread.
 */
public final class LoadFailureNotifier implements Runnable {
    public final MethodChannel.Result result;
    public final Exception error;

    public LoadFailureNotifier(MethodChannel.Result result, Exception error) {
        this.result = result;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.result.error("load_games_failed", this.error.getMessage(), null);
    }
}
