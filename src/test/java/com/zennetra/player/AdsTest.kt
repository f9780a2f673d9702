/*
 * Robolectric tests of the ad flow. They cover the attempt's stage machine, the consent and
 * foreground checks in YueAds.ensure, and the clearing of stored data on refusal. They also cover
 * failed SDK starts on blank ids and a Sigmob splash driven through load, show and close. In the
 * splash used here, a load answers after 500 ms and a shown ad closes itself 3 s later.
 */
package com.zennetra.player

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.sigmob.windad.WindAds
import com.windmill.sdk.WindMillAd
import kotlinx.coroutines.Job
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before fun reset() = resetAds()

    /**
     * Walks one attempt through every stage, checking that each transition succeeds once from its
     * allowed stages and returns false otherwise.
     */
    @Test fun attemptMovesOnceAndRefusesLateCalls() {
        val attempt = AdAttempt()
        // markReady needs LOADING, so from NEW it fails and leaves the stage alone.
        assertFalse(attempt.markReady())
        assertTrue(attempt.beginLoading())
        assertFalse(attempt.beginLoading())
        // With ready false, canPresent fails before move runs, so the stage stays LOADING and the
        // next markReady still works.
        assertFalse(attempt.canPresent(true, true, false, false))
        assertTrue(attempt.markReady())
        // Not resumed: the check short-circuits and the stage stays READY.
        assertFalse(attempt.canPresent(true, false, true, false))
        assertTrue(attempt.canPresent(true, true, true, false))
        assertEquals(AdAttempt.Stage.SHOWING, attempt.stage)
        // A second canPresent finds SHOWING rather than READY, so the ad is presented at most
        // once.
        assertFalse(attempt.canPresent(true, true, true, false))
        // timeout is refused once the ad is showing; only finish ends a shown attempt, and only
        // once.
        assertFalse(attempt.timeout())
        assertTrue(attempt.finish())
        assertFalse(attempt.finish())
        // show cannot reopen a FINISHED attempt.
        assertFalse(attempt.show(true))
        // A timeout during loading does end the attempt.
        assertTrue(AdAttempt().apply { beginLoading() }.timeout())
        // show(false) already finished this NEW attempt, so the later finish returns false.
        assertFalse(AdAttempt().apply { show(false) }.finish())
    }

    /**
     * ensure returns false without consent and while the app is in the background, and true once
     * both hold. It also prepares the install id, and a later choice without personalisation
     * reaches the ToBid SDK.
     */
    @Test fun ensureNeedsConsentAndTheForeground() {
        AdIdentifiers.isForeground = true
        // Foreground, but no consent yet.
        assertEquals(false, ensureNow(context))
        YueAds.choose(context, true, true)
        AdIdentifiers.isForeground = false
        // Consent given, but the app is in the background.
        assertEquals(false, ensureNow(context))
        AdIdentifiers.isForeground = true
        assertEquals(true, ensureNow(context))
        assertEquals("广告服务已就绪", YueAds.status.value)
        assertTrue(AdIdentifiers.summary.startsWith("随机安装标识"))
        YueAds.choose(context, true, false)
        assertFalse(WindMillAd.sharedAds().personalized)
    }

    /**
     * Withdrawing consent removes the telemetry and the install id from prefs and clears the
     * in-memory id; later emits store nothing.
     */
    @Test fun refusalClearsIdentifiersAndTelemetry() {
        YueAds.choose(context, true, false)
        AdIdentifiers.prepare(context)
        AdTelemetry.Attempt(context).emit("request")
        YueAds.choose(context, false, false)
        assertFalse(YueAds.prefs(context).contains("telemetry") || YueAds.prefs(context).contains("install_id"))
        assertEquals("未读取广告标识", AdIdentifiers.summary)
        // With consent now refused, emit returns before writing.
        AdTelemetry.Attempt(context).emit("request")
        assertFalse(YueAds.prefs(context).contains("telemetry"))
    }

    /**
     * On blank ids, ToBid reports a nonzero code and Sigmob reports false. Both callbacks are
     * posted to the main looper, so it is idled before the checks.
     */
    @Test fun blankIdsFailToStart() {
        var code = 0
        TobidSupport.initialize(context, "") { code = it }
        var started: Boolean? = null
        DirectSigmob.initialize(context, SdkAdConfiguration(true, "app", "", "splash", provider = "sigmob")) { started = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals(0, code)
        assertEquals(false, started)
    }

    /**
     * Runs a Sigmob splash twice through SplashListener. After a failed Sigmob start, the load
     * fails and the attempt finishes with the invalid-id text. After a good start, the ad shows in
     * the frame, success is recorded, and the ad view is removed when the ad closes.
     */
    @Test fun sigmobSplashReachesTheOlderListener() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        YueAds.choose(activity, true, true)
        val config = SdkAdConfiguration(true, "app", "key", "splash", provider = "sigmob")
        // The frame is attached to the window and fills it, so it has a size and counts as shown.
        val frame = FrameLayout(activity).also { activity.addContentView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        fun run(started: Boolean): AdAttempt {
            // ToBid is started, so only the Sigmob splash can fail the load when Sigmob is not.
            WindMillAd.sharedAds().startWithAppId(activity, "app") { }
            // A blank app key makes the Sigmob start fail; the splash load then reports 400200
            // because it checks the started flag.
            DirectSigmob.initialize(activity, if (started) config else config.copy(appKey = "")) { assertEquals(started, it) }
            val attempt = AdAttempt().apply { beginLoading() }
            val ad = mutableStateOf<SplashDriver?>(null)
            val trace = AdTelemetry.Attempt(activity)
            val listener = SplashListener(Handler(Looper.getMainLooper()), attempt, activity.lifecycle, activity, mutableStateOf(false), mutableStateOf({ }), ad, trace, mutableStateOf(frame), mutableStateOf(true), mutableStateOf<Job?>(null), mutableStateOf(false))
            ad.value = SplashDriver.create(activity, config, frame, trace, listener).also { it.load() }
            // 600 ms covers the 500 ms load delay, so the load callback and the show it leads to
            // both run here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            return attempt
        }
        assertEquals(AdAttempt.Stage.FINISHED, run(false).stage)
        // 400200 lies in AdFailure's 400000–499999 range, hence the invalid-id wording.
        assertEquals("广告位或应用 ID 无效（400200）", YueAds.prefs(activity).getString("local_result", null))
        val attempt = run(true)
        assertEquals(AdAttempt.Stage.SHOWING, attempt.stage)
        // The one child is the ad view added by showAd.
        assertEquals(1, frame.childCount)
        assertTrue(WindAds.sharedAds().personalized)
        assertEquals("广告展示成功", YueAds.prefs(activity).getString("local_result", null))
        // The ad closes itself 3 s after showing and removes its view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(0, frame.childCount)
        assertEquals("广告已关闭", YueAds.prefs(activity).getString("local_result", null))
    }
}
