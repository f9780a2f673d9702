/*
 * Tears down one splash ad attempt when its Compose effect leaves: it ends the attempt, stops the
 * load timer and queued handler work, destroys the ad, clears its container and detaches the
 * lifecycle observer.
 */
package com.zennetra.player

import android.os.Handler
import android.widget.FrameLayout
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job

internal class SplashDisposable(
    private val attempt: AdAttempt,
    private val trace: AdTelemetry.Attempt,
    private val handler: Handler,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val loadTimeout: MutableState<Job?>,
    private val ad: MutableState<SplashDriver?>,
    private val container: MutableState<FrameLayout?>,
) : DisposableEffectResult {
    override fun dispose() {
        if (attempt.finish()) trace.emit("cancel")
        loadTimeout.value?.cancel()
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
        ad.value?.destroy()
        container.value?.removeAllViews()
        lifecycle.removeObserver(observer)
    }
}
