/*
 * Records when the splash was created, shows one centred ImageView as the whole content and hands
 * a PreDrawGate the view and the activity. The navigateRunnable starts MainActivity and finishes
 * the splash; it is meant to run on the main-thread handler, which onDestroy clears.
 */
package com.lengmou.hzzhmotz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import app.dalranex.PreDrawGate;

/**
 * The launcher activity: shows the splash image for at least 1200 ms from its first frame, then
 * opens MainActivity.
 */
public class SplashActivity extends Activity {
    public long startTime;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable navigateRunnable = () -> {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // elapsedRealtime counts from boot and is unaffected by wall-clock changes, so the wait
        // measured from startTime cannot be stretched or cut short.
        startTime = SystemClock.elapsedRealtime();
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.rgb(20, 40, 90));
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.drawable.splash);
        setContentView(imageView);
        imageView.getViewTreeObserver().addOnPreDrawListener(new PreDrawGate(imageView, this));
    }

    @Override
    protected void onDestroy() {
        // Drops a navigateRunnable still queued on this handler, so a destroyed splash never
        // starts MainActivity.
        handler.removeCallbacks(navigateRunnable);
        super.onDestroy();
    }
}
