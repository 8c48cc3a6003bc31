package com.lengmou.hzzhmotz;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.dalranex.ActivityRefreshTask;
import app.dalranex.ContextHolder;
import app.dalranex.GameGraphicsBridge;
import app.dalranex.MainMethodHandler;
import gameconfig.SupportedGame;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;

public class MainActivity extends FlutterActivity {
    public static final String APP_CHANNEL = "sdhzotz/app";
    public static final String CROSSHAIR_CHANNEL = "sdhzotz/crosshair";
    public static final String CROSSHAIR_STATE_CHANNEL = "sdhzotz/crosshair/state";
    /** Privacy consent is given on the Dart side, which keeps it through shared_preferences. */
    public static final String CONSENT_PREFERENCES = "FlutterSharedPreferences";
    public static final String CONSENT_KEY = "flutter.privacy_agreed";

    /** (packageName, name) of every supported game, in SupportedGame order. */
    public static final List<Pair<String, String>> supportedGames = new ArrayList<>();
    /** The game list last delivered to Dart. */
    public static volatile List cachedGames;
    public static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    static {
        for (SupportedGame game : SupportedGame.values()) {
            supportedGames.add(new Pair<>(game.getPackageName(), game.getDisplayName()));
        }
    }

    public boolean resumed;
    /** Changes on each resume, so that a load started before it is dropped. */
    public int lifecycleGeneration;
    public final Lazy<ContextHolder> appContextHolder = LazyKt.lazy(() -> new ContextHolder(getApplicationContext()));
    private GameGraphicsBridge bridge;
    private FlutterEngine pluginsEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().post(new ActivityRefreshTask(this, 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        lifecycleGeneration++;
        if (bridge != null) {
            bridge.resume();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (bridge != null) {
            bridge.setObserving(false);
        }
        super.onPause();
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        new MethodChannel(messenger, APP_CHANNEL).setMethodCallHandler(new MainMethodHandler(this, flutterEngine));
        bridge = new GameGraphicsBridge(this, messenger, () -> resumed && isPrivacyConsentAgreed());
        new MethodChannel(messenger, CROSSHAIR_CHANNEL).setMethodCallHandler(this::onCrosshairCall);
        new EventChannel(messenger, CROSSHAIR_STATE_CHANNEL).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                CrosshairOverlayService.Companion.setEvents(events);
            }

            @Override
            public void onCancel(Object arguments) {
                CrosshairOverlayService.Companion.setEvents(null);
            }
        });
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        if (bridge != null) {
            bridge.release();
            bridge = null;
        }
        CrosshairOverlayService.Companion.setEvents(null);
    }

    public boolean isPrivacyConsentAgreed() {
        return getSharedPreferences(CONSENT_PREFERENCES, MODE_PRIVATE).getBoolean(CONSENT_KEY, false);
    }

    /** Sets the task's title from the app's label. */
    public void applyAppTitle() {
        CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
        setTitle(label);
        setTaskDescription(new ActivityManager.TaskDescription(label.toString()));
    }

    public byte[] getAppIconPng(ApplicationInfo applicationInfo) {
        Drawable icon = applicationInfo.loadIcon(getPackageManager());
        int width = Math.max(1, icon.getIntrinsicWidth());
        int height = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, width, height);
        icon.draw(new Canvas(bitmap));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        bitmap.recycle();
        return output.toByteArray();
    }

    /** Registers the Dart packages' plugins once per engine; called after privacy consent. */
    public void registerBundledPlugins(FlutterEngine flutterEngine) {
        if (pluginsEngine != flutterEngine) {
            pluginsEngine = flutterEngine;
            GeneratedPluginRegistrant.registerWith(flutterEngine);
        }
    }

    /** Hands the update package to the system's DownloadManager; false when there is none. */
    public boolean startApkDownload(String url) {
        DownloadManager downloadManager = getSystemService(DownloadManager.class);
        if (downloadManager == null) {
            return false;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "update.apk");
        downloadManager.enqueue(request);
        return true;
    }

    /** start and update carry the overlay's seven values; update needs a running overlay. */
    private void onCrosshairCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "start":
            case "update": {
                if ("update".equals(call.method) && !CrosshairOverlayService.Companion.getRunning()) {
                    result.success(false);
                    return;
                }
                Intent intent = new Intent(this, CrosshairOverlayService.class);
                try {
                    intent.putExtra("style", ((Number) call.argument("style")).intValue())
                            .putExtra("opacity", ((Number) call.argument("opacity")).floatValue())
                            .putExtra("size", ((Number) call.argument("size")).floatValue())
                            .putExtra("thickness", ((Number) call.argument("thickness")).floatValue())
                            .putExtra("color", ((Number) call.argument("color")).intValue())
                            .putExtra("horizontal", ((Number) call.argument("horizontal")).floatValue())
                            .putExtra("vertical", ((Number) call.argument("vertical")).floatValue());
                } catch (RuntimeException e) {
                    result.error("invalid_config", "准星参数不完整", null);
                    return;
                }
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
                result.success(true);
                return;
            }
            case "stop":
                startService(new Intent(this, CrosshairOverlayService.class).setAction(CrosshairOverlayService.ACTION_STOP));
                result.success(true);
                return;
            default:
                result.notImplemented();
        }
    }
}
