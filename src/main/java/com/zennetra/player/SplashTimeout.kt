/*
 * Waits for the splash load deadline, then, only if attempt.timeout() returns true, records a
 * timeout and calls finished.
 */
package com.zennetra.player

import android.app.Activity
import android.os.SystemClock
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun awaitSplashTimeout(
    startedAt: Long,
    attempt: AdAttempt,
    trace: AdTelemetry.Attempt,
    activity: Activity,
    finished: State<() -> Unit>,
) {
    val defaultTimeout = 4_000L
    // Caps the wait at 4000 ms: with 1500 ms remaining it waits 1500.
    delay(minOf(defaultTimeout, SplashTiming.remaining(startedAt, SystemClock.elapsedRealtime())))
    if (attempt.timeout()) {
        trace.emit("timeout")
        YueAds.report("广告加载超时，已继续使用")
        YueAds.recordResult(activity, "广告加载超时，已继续使用")
        finished.value()
    }
}
