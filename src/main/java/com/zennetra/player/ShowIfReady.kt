/*
 * Acts as the last gate before a loaded splash is shown. It ends the attempt unless the activity
 * is resumed, display is still allowed and the container is attached with a nonzero size.
 * showRequested makes a second call a no-op, and a show that throws ends the attempt with a
 * message instead of letting the exception escape.
 */
package com.zennetra.player

import android.app.Activity
import android.widget.FrameLayout
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle

internal fun showIfReady(
    attempt: AdAttempt,
    lifecycle: Lifecycle,
    activity: Activity,
    trace: AdTelemetry.Attempt,
    container: MutableState<FrameLayout?>,
    displayAllowed: State<Boolean>,
    ad: MutableState<SplashDriver?>,
    showRequested: MutableState<Boolean>,
    finished: State<() -> Unit>,
) {
    val frame = container.value
    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || !displayAllowed.value) return attempt.finish(activity, finished, "已取消广告展示")
    if (frame == null || !frame.isAttachedToWindow || frame.width <= 0 || frame.height <= 0) return attempt.finish(activity, finished, "广告容器尚未就绪")
    if (showRequested.value) return
    showRequested.value = true
    trace.emit("show_request")
    try { ad.value?.show(frame) } catch (e: Exception) { trace.emit("show_fail", -1); attempt.finish(activity, finished, "广告展示暂不可用，已继续使用") }
}
