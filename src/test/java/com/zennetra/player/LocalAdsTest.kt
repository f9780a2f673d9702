/*
 * Compose UI tests of MainActivity's consent dialog, startup splash and ad settings, driven
 * through visible texts and toggles while the main looper is advanced by hand. They check the
 * stored consent value (1 after agreeing, 2 after refusing), the text written to local_result and
 * the order of telemetry events. They also check that switching the service off clears stored data
 * and ends the activity.
 */
package com.zennetra.player

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.windmill.sdk.WindMillAd
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocalAdsTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val prefs get() = YueAds.prefs(app.activity)

    @Before fun reset() = resetAds()

    /**
     * Lets Compose settle, runs main-looper tasks due within ms, such as the 500 ms load and the 3
     * s close, then lets Compose settle again.
     */
    private fun advance(ms: Long) { app.waitForIdle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); app.waitForIdle() }

    /**
     * Searches the window's views depth-first for the TextView showing the ad text; gives null
     * when no ad view is attached.
     */
    private fun adView(v: View = app.activity.window.decorView): View? =
        if (v is TextView && v.text == "广告") v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { adView(g.getChildAt(it)) } }

    /**
     * As the tests below use it, index 0 is the ad service switch and index 1 is the
     * personalisation switch.
     */
    private fun switch(index: Int) = app.onAllNodes(isToggleable())[index]

    @Test fun consentRunsTheSplashUntilTheAdCloses() {
        // Turns on the dialog's toggle before agreeing, which is why personalized is true
        // afterwards.
        app.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        app.onNodeWithText("同意并继续").performClick()
        assertEquals(1, prefs.getInt("consent_tobid_v1", 0))
        assertTrue(YueAds.personalized(app.activity))
        app.onNodeWithText("正在加载").assertExists()
        // After the load delay the splash shows, so the skip text is gone and the ad view is
        // present.
        advance(600)
        app.onNodeWithText("跳过").assertDoesNotExist()
        assertNotNull(adView())
        advance(3_000)
        assertNull(adView())
        assertEquals("开屏广告关闭", prefs.getString("local_result", null))
        app.onNodeWithText("开屏广告关闭").assertExists()
        // The third tab-separated field of each stored line is the event name.
        val events = prefs.getString("telemetry", "")!!.lines().map { it.split("\t")[2] }
        // The full event order for one successful attempt, from reading the config to the close.
        assertEquals(listOf("config_loaded", "init_start", "init_success", "request", "loaded", "show_request", "shown", "closed"), events)
    }

    @Test fun refusalStoresConsentTwoWithoutSplash() {
        app.onNodeWithText("不使用广告").performClick()
        assertEquals(2, prefs.getInt("consent_tobid_v1", 0))
        // Refusing starts no splash at all.
        app.onNodeWithText("跳过").assertDoesNotExist()
        app.onNodeWithText("正在加载").assertDoesNotExist()
    }

    @Test fun policyOpensTheAddress() {
        app.onNodeWithText("查看隐私政策").performClick()
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://privacy.example/policy.html"), intent.data)
    }

    @Test fun skipEndsTheSplashOnce() {
        app.onNodeWithText("同意并继续").performClick()
        // Skip is pressed while the ad is still loading; after the advance no ad view appears, so
        // the skip ended the attempt.
        app.onNodeWithText("跳过").performClick()
        advance(600)
        assertNull(adView())
        assertEquals("已跳过广告加载", prefs.getString("local_result", null))
        app.onNodeWithText("已跳过广告加载").assertExists()
    }

    @Test fun loadFailureEndsTheSplash() {
        // Consent 1 is stored and the SDK started before the splash id is blanked, so the failure
        // comes from the splash load and not from the config check.
        prefs.edit().putInt("consent_tobid_v1", 1).apply()
        assertEquals(true, ensureNow(app.activity))
        AdConfiguration.current = AdConfiguration.current.copy(splashId = "")
        app.onNodeWithText("同意并继续").performClick()
        advance(600)
        assertEquals("ToBid 开屏加载失败，已继续使用", prefs.getString("local_result", null))
        app.onNodeWithText("跳过").assertDoesNotExist()
    }

    @Test fun showFailureBeforeTheAdIsSeenIsNoInterruption() {
        app.onNodeWithText("同意并继续").performClick()
        // An invisible window means the container is not shown, so showAd fails before any ad view
        // is added.
        app.activity.window.decorView.visibility = View.INVISIBLE
        advance(600)
        assertNull(adView())
        assertEquals("ToBid 开屏展示暂不可用，已继续使用", prefs.getString("local_result", null))
    }

    /**
     * After a refusal, the service switch asks through a dialog before turning on. Turning it off
     * stores 2, clears the install id, telemetry and in-memory id, turns off programmatic
     * recommendation and finishes the activity.
     */
    @Test fun adServiceSwitchAsksBeforeOnAndEndsTheAppWhenOff() {
        app.onNodeWithText("不使用广告").performClick()
        switch(0).performClick()
        app.onNodeWithText("开启广告服务").assertExists()
        app.onNodeWithText("同意并开启").performClick()
        assertTrue(YueAds.allowed(app.activity))
        AdIdentifiers.prepare(app.activity)
        AdTelemetry.Attempt(app.activity).emit("test")
        switch(0).performClick()
        assertEquals(2, prefs.getInt("consent_tobid_v1", 0))
        assertFalse(prefs.contains("telemetry") || prefs.contains("install_id"))
        assertEquals("未读取广告标识", AdIdentifiers.summary)
        assertFalse(WindMillAd.sharedAds().programmaticRecommend)
        assertTrue(app.activity.isFinishing)
    }

    @Test fun personalisationSwitchKeepsTheServiceChoice() {
        app.onNodeWithText("不使用广告").performClick()
        // Personalisation can be turned on while the service itself stays refused.
        switch(1).performClick()
        assertEquals(2, prefs.getInt("consent_tobid_v1", 0))
        assertTrue(YueAds.personalized(app.activity))
    }

    /**
     * The copied diagnostics begin with the app name and version. They then list the config origin
     * and provider, the app and splash ids, the install id summary and the last result, each on
     * its own line.
     */
    @Test fun diagnosticsAreCopied() {
        app.onNodeWithText("同意并继续").performClick()
        app.onNodeWithText("跳过").performClick()
        app.onNodeWithText("复制广告诊断").performClick()
        val text = app.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(text, text.startsWith("轻帧播放器本地版 0.7.0\n"))
        // The install id line uses the same first eight characters as AdIdentifiers.summary.
        assertTrue(text, text.contains("应用内置配置 · bundled\ntobid App placeholder-app · 开屏 placeholder-splash\n随机安装标识 ${prefs.getString("install_id", "")!!.take(8)}…\n已跳过广告加载\n"))
    }
}
