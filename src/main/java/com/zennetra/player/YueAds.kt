/*
 * Keeps the user's ad consent in private preferences, publishes a human-readable status through a
 * state flow, and starts one of two ad SDKs at most once per process. `choose` writes the consent
 * and personalization choices, clears identifiers and telemetry on refusal, and forwards
 * personalization to whichever SDK is live once `ready` is set. `ensure` runs on the main thread
 * and requires consent and foreground. It loads configuration, starts the configured provider, and
 * waits for its callback within a time budget.
 */
package com.zennetra.player

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.sigmob.windad.WindAds
import com.windmill.sdk.WindMillAd
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object YueAds {
    private val mutableStatus = MutableStateFlow("尚未请求广告")
    val status: StateFlow<String> = mutableStatus.asStateFlow()
    /**
     * Set before the SDK call, so a failed or timed-out start is never retried; later `ensure`
     * calls return false unless `ready` was set.
     */
    private var initializationAttempted = false
    private var ready = false

    fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("ads_privacy", Context.MODE_PRIVATE)

    fun allowed(c: Context): Boolean =
        prefs(c).getInt("consent_tobid_v1", 0) == 1

    fun personalized(c: Context): Boolean =
        prefs(c).getBoolean("personalized", false)

    fun testUserId(c: Context): String? = null

    fun report(s: String) { mutableStatus.value = s }

    fun choose(c: Context, enabled: Boolean, personal: Boolean) {
        prefs(c).edit()
            .putBoolean("local_notice_tobid_v1", true)
            .putInt("consent_tobid_v1", if (enabled) 1 else 2)
            .putBoolean("personalized", personal)
            .apply()
        if (!enabled) {
            // 拒绝后不得读取设备标识。
            AdIdentifiers.clear()
            AdTelemetry.clear(c)
        }
        // Until initialization has succeeded, no SDK call is made here.
        if (ready) {
            if (AdConfiguration.current.provider == "sigmob") {
                WindAds.sharedAds().setPersonalizedAdvertisingOn(personal)
            } else {
                WindMillAd.sharedAds().setPersonalizedAdvertisingOn(personal)
            }
        }
    }

    fun recordResult(c: Context, s: String) {
        prefs(c).edit().putString("local_result", s).apply()
        report(s)
    }

    suspend fun ensure(
        c: Context,
        budget: Long,
        trace: AdTelemetry.Attempt? = null,
    ): Boolean = withContext(Dispatchers.Main.immediate) {
        // 需已同意且应用处于前台。
        if (!allowed(c) || !AdIdentifiers.isForeground) return@withContext false
        if (ready) return@withContext true
        // On timeout the block yields null and `ensure` returns false; with budget 3000 and a
        // callback at 4000 ms, the deferred is already cancelled, so `ready` stays false.
        withTimeoutOrNull(budget) {
            val configuration = AdConfiguration.resolve(c)
            trace?.emit("config_loaded")
            if (!configuration.enabled) {
                report(AdConfiguration.failure ?: "广告配置尚未启用，已继续使用")
                return@withTimeoutOrNull false
            }
            AdIdentifiers.prepare(c)
            if (!allowed(c) || !AdIdentifiers.isForeground) return@withTimeoutOrNull false
            // Consent and foreground are checked again because `prepare` and configuration loading
            // may take time.
            if (initializationAttempted) return@withTimeoutOrNull false
            initializationAttempted = true
            trace?.emit("init_start")
            val result = CompletableDeferred<Boolean>()
            val main = Handler(Looper.getMainLooper())
            fun complete(ok: Boolean) {
                // SDK 回调可能从非主线程到达；统一回到主线程收束。
                main.post {
                    // Consent is checked again at callback time, so a refusal that arrives during
                    // startup discards even a successful start.
                    val accepted = result.isActive && allowed(c)
                    if (accepted) {
                        ready = ok
                        trace?.emit(if (ok) "init_success" else "init_fail", if (ok) 0 else -1)
                        report(if (ok) "广告服务已就绪" else "广告初始化失败")
                    }
                    // 延迟回调必须收束为 false，而不是永久悬挂到外层预算结束。
                    result.complete(accepted && ok)
                }
            }
            try {
                if (configuration.provider == "sigmob") {
                    DirectSigmob.initialize(c.applicationContext, configuration, ::complete)
                } else {
                    TobidSupport.initialize(c.applicationContext, configuration.appId) {
                        complete(it == 0) // 只有错误码 0 表示成功；非零不能默认为成功。
                    }
                }
            } catch (_: Exception) {
                complete(false)
            }
            try {
                result.await()
            } finally {
                // Cancelling here lets a late callback see an inactive deferred and leave the
                // state untouched.
                if (result.isActive) result.cancel()
            }
        } ?: false
    }
}
