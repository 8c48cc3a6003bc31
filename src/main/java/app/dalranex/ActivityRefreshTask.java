/*
 * A Runnable that calls applyAppTitle on the stored MainActivity. The mode field picks a switch
 * branch, but all three branches make the same call, so every mode value has the same effect.
 */
package app.dalranex;

import com.lengmou.hzzhmotz.MainActivity;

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
                mainActivity.applyAppTitle();
                return;
            }
            case 1: {
                mainActivity.applyAppTitle();
                return;
            }
            default: {
                mainActivity.applyAppTitle();
                return;
            }
        }
    }
}
