package app.dalranex;

import com.lengmou.hzzhmotz.MainActivity;

import java.util.List;

/**
 * Every mode ends in the same applyAppTitle call, so mode only tells instances apart and changes
 * nothing about the result.
 */
public final class ActivityRefreshTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public ActivityRefreshTask(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0: {
                List list = MainActivity.supportedGames;
                mainActivity.applyAppTitle();
                return;
            }
            case 1: {
                List list2 = MainActivity.supportedGames;
                mainActivity.applyAppTitle();
                return;
            }
            default: {
                List list3 = MainActivity.supportedGames;
                mainActivity.applyAppTitle();
                return;
            }
        }
    }
}
