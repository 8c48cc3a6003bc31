// EmbeddingCompat, its callback interface and its adapter are internal to androidx.window, and
// no public call hands a translated split list to the callback.
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package app.dalranex

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Build

import androidx.window.core.PredicateAdapter
import androidx.window.embedding.EmbeddingAdapter
import androidx.window.embedding.EmbeddingCompat
import androidx.window.embedding.EmbeddingInterfaceCompat
import androidx.window.extensions.core.util.function.Consumer
import androidx.window.extensions.embedding.SplitInfo

import com.lengmou.hzzhmotz.MainActivity

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// Serves the app's method channel and also forwards split info updates to an embedding callback,
// depending on what the two held objects are.
class MainMethodHandler(
    val host: Any,
    val peer: Any,
) : MethodChannel.MethodCallHandler, Consumer<List<SplitInfo>> {
    /**
     * Both fields are cast on entry, so this path works only when host is the activity and peer is
     * the Flutter engine. Each branch either replies once or hands result to the loader, and error
     * replies are followed by a return so no second reply follows.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = host as MainActivity
        val engine = peer as FlutterEngine
        when (call.method) {
            "prepareUmengAnalyticsInitialization" -> {
                // Consent is checked before any plugin registration or analytics setup, so nothing
                // is prepared until the user has agreed; this error code differs from the one the
                // other consent checks use.
                if (!activity.isPrivacyConsentAgreed()) {
                    result.error(
                        "privacy_not_agreed",
                        "Privacy consent is required before initializing Umeng.",
                        null,
                    )
                } else {
                    // Plugins are registered on the engine before analytics is prepared, and
                    // success is sent only after both calls return without throwing.
                    activity.registerBundledPlugins(engine)
                    OverlayUtils.prepareAnalytics(activity)
                    result.success(null)
                }
            }

            "getSupportedGames" -> {
                // Only a Boolean true forces a refresh; a missing argument, null or the string
                // "true" all compare unequal and let the cache be used.
                val forceRefresh = call.argument<Any?>("forceRefresh") == true
                if (!activity.isPrivacyConsentAgreed()) {
                    result.error("privacy_required", "请先同意隐私政策", null)
                    return
                }
                // The consent check runs first, so a user who has not agreed gets privacy_required
                // even while the activity is in the background.
                if (!activity.resumed) {
                    result.error("app_not_active", "请返回应用后刷新游戏列表", null)
                    return
                }
                // The generation is read here, on the calling thread at request time, and passed
                // with the result to the loader on the background executor.
                val requestGeneration = activity.lifecycleGeneration
                val cached = MainActivity.cachedGames
                // A cached list is returned at once unless a refresh is forced; with no cache yet,
                // the load goes to the background executor even without forceRefresh.
                if (!forceRefresh && cached != null) {
                    result.success(cached)
                } else {
                    MainActivity.backgroundExecutor.execute(
                        AppListLoader(activity, requestGeneration, 0, result),
                    )
                }
            }

            // ── 打开外部链接 ──────────────────────────────────
            "openExternalUrl" -> {
                // Whitespace is trimmed, so a url of only spaces, like a missing one, yields false
                // without starting anything.
                val url = call.argument<String>("url")?.trim()
                if (url.isNullOrEmpty()) {
                    result.success(false)
                    return
                }
                // Uri.parse does not validate the text, so failures surface from startActivity,
                // for example when no app handles the view intent; any exception becomes false
                // rather than a channel error.
                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    )
                    result.success(true)
                } catch (_: Exception) {
                    result.success(false)
                }
            }

            // ── 下载更新包 ────────────────────────────────────
            "downloadUpdatePackage" -> {
                // orEmpty turns a missing argument into an empty string, so missing and blank urls
                // take the same false branch.
                val url = call.argument<String>("url")?.trim().orEmpty()
                if (url.isEmpty()) {
                    result.success(false)
                } else {
                    try {
                        // The boolean from the download starter is passed through as is; only a
                        // thrown exception becomes an error, carrying the exception's message.
                        result.success(activity.startApkDownload(url))
                    } catch (e: Exception) {
                        result.error("download_update_failed", e.message, null)
                    }
                }
            }

            // ── 返回桌面不退出应用 ───────────────────────────
            "moveTaskToBackground" -> {
                // No move is tried unless the activity is resumed and neither finishing nor
                // destroyed; these cases answer false, not an error.
                if (!activity.resumed || activity.isFinishing || activity.isDestroyed) {
                    result.success(false)
                } else {
                    try {
                        // Passing true moves the task even when this activity is not its root; the
                        // returned flag reports whether the task was actually moved.
                        val moved = activity.moveTaskToBack(true)
                        result.success(moved)
                    } catch (_: Exception) {
                        result.error("move_task_failed", "返回桌面失败，请重试", null)
                    }
                }
            }

            // ── 返回 App 构建号 ──────────────────────────────
            "getAppBuildNumber" -> {
                // The build number is a fixed string, not read from package info.
                result.success("211")
            }

            "getDeviceMetrics" -> {
                if (!activity.isPrivacyConsentAgreed()) {
                    result.error("privacy_required", "请先同意隐私政策", null)
                    return
                }
                if (!activity.resumed) {
                    // The inactive error code here is app_inactive, unlike app_not_active in the
                    // game list branch, so callers matching codes must handle both.
                    result.error("app_inactive", "应用不在前台", null)
                    return
                }
                val context = activity.appContextHolder.value.context

                // Any failure getting the activity manager or memory info gives null, and then all
                // three memory entries in the reply are null instead of failing the call.
                val memory = runCatching {
                    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
                }.getOrElse { null }

                // Battery temperature is reported in tenths of a degree; implausible values are dropped
                val batteryTemperatureCelsius = runCatching {
                    // A null receiver only returns the last sticky battery intent. A missing
                    // present flag counts as present, and a missing temperature or one outside
                    // -500..1000, including the Int.MIN_VALUE default, gives null. Example: 325
                    // becomes 32.5, while 1200 is dropped.
                    context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                        ?.takeIf { it.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true) }
                        ?.takeIf { it.hasExtra(BatteryManager.EXTRA_TEMPERATURE) }
                        ?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                        ?.takeIf { it in -500..1000 }
                        ?.toDouble()
                        ?.div(10.0)
                }.getOrNull()

                // Memory and temperature entries may be null in the map; the name and version
                // entries are always filled from Build.
                result.success(
                    mapOf(
                        "deviceName" to run {
                            // The manufacturer is prefixed only when the model does not already
                            // start with it, ignoring case: Foo with foo Z1 gives foo Z1, Foo with
                            // Z1 gives Foo Z1, an empty manufacturer gives the bare model, and a
                            // blank result falls back to the built-in label.
                            val manufacturer = Build.MANUFACTURER.trim()
                            val model = Build.MODEL.trim()
                            when {
                                manufacturer.isEmpty() -> model
                                model.startsWith(manufacturer, ignoreCase = true) -> model
                                else -> "$manufacturer $model"
                            }.ifBlank { "Android 设备" }
                        },
                        "androidVersion" to Build.VERSION.RELEASE,
                        "totalMemoryBytes" to memory?.totalMem,
                        "availableMemoryBytes" to memory?.availMem,
                        "lowMemory" to memory?.lowMemory,
                        "batteryTemperatureCelsius" to batteryTemperatureCelsius,
                    ),
                )
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Here host must be the embedding callback and peer the compat instance; the adapter uses the
     * compat class's class loader, and its translated list goes straight to the callback.
     */
    override fun accept(value: List<SplitInfo>) {
        // The compat's own adapter is private; a new one translates the list the same way.
        (host as EmbeddingInterfaceCompat.EmbeddingCallbackInterface).onSplitInfoChanged(
            EmbeddingAdapter(PredicateAdapter((peer as EmbeddingCompat).javaClass.classLoader)).translate(value),
        )
    }
}
