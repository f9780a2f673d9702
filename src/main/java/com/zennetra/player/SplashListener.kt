/*
 * Receives splash ad callbacks and replays each one on the handler, where it checks the shared
 * attempt stage and screen state before showing, recording or ending the attempt through its
 * finished callback.
 */
package com.zennetra.player

import android.app.Activity
import android.os.Handler
import android.widget.FrameLayout
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Job

internal class SplashListener(
    private val handler: Handler,
    private val attempt: AdAttempt,
    private val lifecycle: Lifecycle,
    private val activity: Activity,
    private val showRequested: MutableState<Boolean>,
    private val finished: State<() -> Unit>,
    private val ad: MutableState<SplashDriver?>,
    private val trace: AdTelemetry.Attempt,
    private val container: MutableState<FrameLayout?>,
    private val displayAllowed: State<Boolean>,
    private val loadTimeout: MutableState<Job?>,
    private val shown: MutableState<Boolean>,
) : SplashDriver.Listener {
    override fun loaded() {
        handler.post {
            // Drops a load that arrives after the attempt left LOADING or after a show was already
            // requested, so a repeated callback cannot show twice.
            if (attempt.stage != AdAttempt.Stage.LOADING || showRequested.value) return@post
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || !YueAds.allowed(activity)) {
                attempt.finish(activity, finished, "已取消广告展示")
                return@post
            }
            YueAds.report("广告加载成功")
            // A null driver counts as not ready, since null != true.
            if (ad.value?.isReady() != true) {
                attempt.finish(activity, finished, "广告素材尚未就绪")
                return@post
            }
            showIfReady(attempt, lifecycle, activity, trace, container, displayAllowed, ad, showRequested, finished)
        }
    }

    override fun presented() {
        handler.post {
            // A repeated presented callback is ignored once the attempt is already SHOWING.
            if (attempt.stage == AdAttempt.Stage.SHOWING) return@post
            // The attempt is told whether display is allowed right now; when it refuses, the ad is
            // destroyed and finished is called directly.
            if (!attempt.show(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && displayAllowed.value)) {
                ad.value?.destroy()
                finished.value()
                return@post
            }
            // Stops the load timer so it cannot end an ad that is already shown.
            loadTimeout.value?.cancel()
            shown.value = true
            YueAds.report("广告展示成功")
            YueAds.recordResult(activity, "广告展示成功")
        }
    }

    override fun failed(
        code: Int,
        showing: Boolean,
    ) {
        handler.post {
            loadTimeout.value?.cancel()
            // Failures during display get an extra prefix before the code's message.
            attempt.finish(activity, finished, (if (showing) "展示失败：" else "") + AdFailure.message(code, null))
        }
    }

    override fun clicked() {
        handler.post { YueAds.report("广告被点击") }
    }

    override fun closed(skipped: Boolean) {
        handler.post {
            attempt.finish(activity, finished, if (skipped) "广告已跳过" else "广告已关闭")
        }
    }
}
