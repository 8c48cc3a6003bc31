package app.dalranex

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Build

import androidx.window.embedding.EmbeddingCompat
import androidx.window.embedding.EmbeddingInterfaceCompat
import androidx.window.extensions.core.util.function.Consumer
import androidx.window.extensions.embedding.SplitInfo

import com.lengmou.hzzhmotz.MainActivity

import Y0.n_2
import Y0.m_2
import Y0.o
import P0.c
import X0.k_2

// Serves the app's method channel and also forwards split info updates to an embedding callback,
// depending on what the two held objects are.
class MainMethodHandler(
    val host: Any,
    val peer: Any,
) : n_2, Consumer<List<SplitInfo>> {
    /**
     * Each instance fills one role: these casts fail with ClassCastException if host and peer were
     * set up for the split-info callback instead.
     */
    override fun onMethodCall(call: m_2, result: o) {
        val activity = host as MainActivity
        val plugin = peer as c
        when (call.a) {
            "prepareUmengAnalyticsInitialization" -> {
                // Nothing is registered or prepared until consent is given; otherwise the caller
                // gets an error and can retry later.
                if (!activity.isPrivacyConsentAgreed()) {
                    result.b(
                        "privacy_not_agreed",
                        "Privacy consent is required before initializing Umeng.",
                        null,
                    )
                } else {
                    activity.registerBundledPlugins(plugin)
                    OverlayUtils.prepareAnalytics(activity)
                    result.c(null)
                }
            }

            "getSupportedGames" -> {
                // Only a Boolean true forces a reload; null, a missing key or any other value uses
                // the cached list when there is one.
                val forceRefresh = call.a<Any?>("forceRefresh") == true
                if (!activity.isPrivacyConsentAgreed()) {
                    result.b("privacy_required", "请先同意隐私政策", null)
                    return
                }
                if (!activity.resumed) {
                    result.b("app_not_active", "请返回应用后刷新游戏列表", null)
                    return
                }
                // The generation is read on the calling thread before the background load starts,
                // and handed to the loader with the result.
                val requestGeneration = activity.lifecycleGeneration
                val cached = MainActivity.pendingOverlayRequests
                if (!forceRefresh && cached != null) {
                    result.c(cached)
                } else {
                    MainActivity.backgroundExecutor.execute(
                        AppListLoader(activity, requestGeneration, 0, result as k_2),
                    )
                }
            }

            // ── 打开外部链接 ──────────────────────────────────
            "openExternalUrl" -> {
                // Blank or whitespace-only input is treated like a missing URL and reports false,
                // not an error.
                val url = call.a<String>("url")?.trim()
                if (url.isNullOrEmpty()) {
                    result.c(false)
                    return
                }
                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    )
                    result.c(true)
                } catch (_: Exception) {
                    result.c(false)
                }
            }

            // ── 下载更新包 ────────────────────────────────────
            "downloadUpdatePackage" -> {
                val url = call.a<String>("url")?.trim().orEmpty()
                if (url.isEmpty()) {
                    result.c(false)
                } else {
                    try {
                        // A blank URL reports false, while an exception from the download reports
                        // an error carrying its message.
                        result.c(activity.startApkDownload(url))
                    } catch (e: Exception) {
                        result.b("download_update_failed", e.message, null)
                    }
                }
            }

            // ── 返回桌面不退出应用 ───────────────────────────
            "moveTaskToBackground" -> {
                // A background or finishing activity reports false instead of attempting the move.
                if (!activity.resumed || activity.isFinishing || activity.isDestroyed) {
                    result.c(false)
                } else {
                    try {
                        // With true, the task moves back even when this activity is not the task's
                        // root.
                        val moved = activity.moveTaskToBack(true)
                        result.c(moved)
                    } catch (_: Exception) {
                        result.b("move_task_failed", "返回桌面失败，请重试", null)
                    }
                }
            }

            // ── 返回 App 构建号 ──────────────────────────────
            "getAppBuildNumber" -> {
                // Sent as a string, not a number.
                result.c("211")
            }

            "getDeviceMetrics" -> {
                if (!activity.isPrivacyConsentAgreed()) {
                    result.b("privacy_required", "请先同意隐私政策", null)
                    return
                }
                if (!activity.resumed) {
                    result.b("app_inactive", "应用不在前台", null)
                    return
                }
                val context = (activity.lazyBootstrap.value as ContextHolder).context

                // Any failure yields null, so all three memory fields are sent as null.
                val memory = runCatching {
                    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
                }.getOrElse { null }

                // Battery temperature is reported in tenths of a degree; implausible values are dropped
                val batteryTemperatureCelsius = runCatching {
                    // A null receiver only reads the sticky battery intent. A reading of 352
                    // becomes 35.2; anything outside -50.0 to 100.0 becomes null.
                    context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                        ?.takeIf { it.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true) }
                        ?.takeIf { it.hasExtra(BatteryManager.EXTRA_TEMPERATURE) }
                        ?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                        ?.takeIf { it in -500..1000 }
                        ?.toDouble()
                        ?.div(10.0)
                }.getOrNull()

                result.c(
                    mapOf(
                        "deviceName" to run {
                            // With manufacturer "Acme" and model "Acme X1" the name stays "Acme
                            // X1"; with model "X1" it becomes "Acme X1". If both are blank, a
                            // fixed label is used.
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

            else -> result.a()
        }
    }

    /**
     * This role needs host and peer to be the embedding callback and the EmbeddingCompat;
     * otherwise the casts throw.
     */
    override fun accept(value: List<SplitInfo>) {
        EmbeddingCompat.a(
            host as EmbeddingInterfaceCompat.EmbeddingCallbackInterface,
            peer as EmbeddingCompat,
            value,
        )
    }
}
