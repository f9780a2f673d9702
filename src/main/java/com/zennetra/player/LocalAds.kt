/*
 * Runs the local app's ad consent flow and its launch splash ad in Compose. LocalStartupAds shows
 * a consent dialog until a choice is stored through YueAds.choose, then hosts LocalSplash when ads
 * are allowed. LocalAdSettings changes the same choices later and can copy a diagnostic text.
 * LocalSplash creates a FrameLayout, waits for YueAds.ensure, loads a SplashDriver into it and
 * shows the ad when the AdAttempt state permits. Timeouts, skip, back, stop and SDK failures all
 * end through one done path that reports, records and calls onFinished.
 */
package com.zennetra.player

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.windmill.sdk.WindMillAd
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Chooses between asking for ad consent and running the splash; the three flags use
 * rememberSaveable, so a configuration change neither asks again nor replays the splash.
 */
@Composable
fun LocalStartupAds() {
    val context = LocalContext.current
    // The stored notice flag wins; when it is absent, the dialog counts as already shown only if
    // the consent_v1 value equals 2.
    var shown by rememberSaveable { mutableStateOf(YueAds.prefs(context).getBoolean("local_notice_tobid_v1", YueAds.prefs(context).getInt("consent_v1", 0) == 2)) }
    var personalized by rememberSaveable { mutableStateOf(YueAds.personalized(context)) }
    var done by rememberSaveable { mutableStateOf(false) }
    // The empty onDismissRequest keeps the dialog up until a button is pressed. Declining also
    // sets done, so LocalSplash is skipped; accepting passes the checkbox value as the
    // personalization choice.
    if (!shown) AlertDialog(
        onDismissRequest = { },
        confirmButton = { TextButton({ YueAds.choose(context, true, personalized); shown = true }) { Text("同意并继续") } },
        dismissButton = { TextButton({ YueAds.choose(context, false, false); shown = true; done = true }) { Text("不使用广告") } },
        title = { Text("本地版广告说明") },
        text = { Column {
            Text("本地文件与播放记录保存在手机。广告服务开启后，本平台保存随机安装标识、设备型号、IP/UA及广告回调用于统计，保留30天。启用广告后，ToBid 及已配置的广告网络会使用设备型号、系统版本、网络信息与 IP、允许时的 OAID，以及广告交互信息，用于展示广告和反作弊。不会向广告 SDK 提供本地文件、文件路径或播放记录。不启用广告仍可使用本地播放器。", fontSize = 14.sp)
            Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(personalized, { personalized = it }); Text("允许个性化广告（可选）", fontSize = 13.sp) }
            TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/policy.html"))) }) { Text("查看隐私政策") }
        } },
    ) else if (!done && YueAds.allowed(context)) LocalSplash { done = true }
}

@Composable
fun LocalAdSettings() {
    val context = LocalContext.current
    // Read once with remember, so the switches start from the stored values and change afterwards
    // only through their own handlers.
    var enabled by remember { mutableStateOf(YueAds.allowed(context)) }
    var personalized by remember { mutableStateOf(YueAds.personalized(context)) }
    var confirmOn by remember { mutableStateOf(false) }
    val status by YueAds.status.collectAsState()
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Text("广告与隐私", color = Color.White, fontSize = 19.sp)
        // Turning the switch on only opens the confirm dialog, and enabled stays false until that
        // is confirmed. Turning it off stores the refusal, turns off programmatic recommendation
        // in the SDK, finishes every activity in the task and kills the process 150 ms later from
        // the main looper.
        Row(verticalAlignment = Alignment.CenterVertically) { Text("广告服务", Modifier.weight(1f), color = Color.White); Switch(enabled, { if (it) confirmOn = true else { enabled = false; YueAds.choose(context, false, false); WindMillAd.sharedAds().setProgrammaticRecommendOn(false); (context as? Activity)?.finishAffinity(); Handler(Looper.getMainLooper()).postDelayed({ Process.killProcess(Process.myPid()) }, 150) } }) }
        // Passes the current enabled value, so changing personalization does not change whether
        // ads are on.
        Row(verticalAlignment = Alignment.CenterVertically) { Text("个性化广告", Modifier.weight(1f), color = Color.White); Switch(personalized, { personalized = it; YueAds.choose(context, enabled, it) }) }
        Text(status, color = Color(0xFFD5E2EF), fontSize = 12.sp)
        // Builds a multi-line plain-text clip from the active configuration and its origin, the ad
        // identifier summary, the live status and the support diagnostics.
        TextButton({ val config = AdConfiguration.current; (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("广告诊断", "轻帧播放器本地版 0.7.0\ncom.example.player\n${AdConfiguration.origin} · ${config.revision}\n${config.provider} App ${config.appId} · 开屏 ${config.splashId}\n${AdIdentifiers.summary}\n$status\n${TobidSupport.diagnostics}")) }) { Text("复制广告诊断") }
    }
    // Dismissing or cancelling leaves enabled false and stores nothing.
    if (confirmOn) AlertDialog(onDismissRequest = { confirmOn = false }, confirmButton = { TextButton({ enabled = true; YueAds.choose(context, true, personalized); confirmOn = false }) { Text("同意并开启") } }, dismissButton = { TextButton({ confirmOn = false }) { Text("取消") } }, title = { Text("开启广告服务") }, text = { Text("开启后，ToBid 及已配置的广告网络将按广告说明使用设备信息展示广告。") })
}

/**
 * With auto false the load still runs, but present() receives displayAllowed false; the effect
 * keyed on auto calls present() again once auto becomes true.
 */
@Composable
fun LocalSplash(auto: Boolean = true, onFinished: () -> Unit) {
    // The composition context must be an Activity that is also a LifecycleOwner, or these casts
    // throw.
    val activity = LocalContext.current as Activity
    val lifecycle = (activity as LifecycleOwner).lifecycle
    // Listener callbacks and effects outlive a single composition, so they read the latest
    // onFinished and auto through these holders.
    val currentDone by rememberUpdatedState(onFinished)
    val displayAllowed by rememberUpdatedState(auto)
    val scope = rememberCoroutineScope()
    val attempt = remember { AdAttempt() }
    val diagnostic = remember { AdTelemetry.Attempt(activity.applicationContext) }
    // shown flips when the SDK reports the ad as visible and hides the spinner and the skip
    // button; created anchors the shared ten-second budget that the load timer also uses.
    var shown by remember { mutableStateOf(false) }; var frame by remember { mutableStateOf<FrameLayout?>(null) }; var splash by remember { mutableStateOf<SplashDriver?>(null) }; var showRequested by remember { mutableStateOf(false) }; var loadTimeout by remember { mutableStateOf<Job?>(null) }; val handler = remember { Handler(Looper.getMainLooper()) }; val created = remember { SystemClock.elapsedRealtime() }
    // Every exit path goes through here; the report, the recorded result and onFinished run only
    // when attempt.finish() returns true.
    fun done(message: String) { if (attempt.finish()) { YueAds.report(message); YueAds.recordResult(activity, message); currentDone() } }
    // Ten seconds after first composition the attempt ends unless it has reached SHOWING, whether
    // it is still authorizing, loading or ready but not yet presented.
    LaunchedEffect(Unit) { delay(10_000); if (attempt.stage != AdAttempt.Stage.SHOWING) { diagnostic.emit("timeout"); done("开屏等待已结束，已继续使用") } }
    // Called from the auto effect and from onLoaded; each guard below either returns or ends the
    // attempt before show() is reached.
    fun present() {
        val container = frame ?: return
        if (!attempt.canPresent(displayAllowed, lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED), splash?.isReady() == true, showRequested)) return
        // Consent may be withdrawn while the ad loads, so it is checked again just before showing.
        if (!YueAds.allowed(activity)) { done("已取消广告展示"); return }
        if (!container.isAttachedToWindow || container.width <= 0 || container.height <= 0) { done("广告容器尚未就绪"); return }
        // showRequested is set before show() so a later present() cannot show a second time.
        showRequested = true; diagnostic.emit("show_request"); try { splash?.show(container) } catch (e: Exception) { diagnostic.emit("show_fail", -1); done("广告展示暂不可用，已继续使用") }
    }
    // Keyed on auto, so a change from false to true retries presentation.
    LaunchedEffect(auto) { if (auto) present() }
    DisposableEffect(Unit) {
        // Leaving the screen before onShown ends the attempt; after onShown sets shown, a stop
        // is ignored.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP && !shown) done("已取消后台广告加载") }
        lifecycle.addObserver(observer)
        // Pending posted present() calls and the load timer are cleared before the driver is
        // destroyed, so none of them acts on a released splash.
        onDispose { handler.removeCallbacksAndMessages(null); lifecycle.removeObserver(observer); loadTimeout?.cancel(); frame = null; splash?.destroy(); splash = null }
    }
    val assigned = frame
    // Keyed on the container: the load starts once the AndroidView factory stores frame, and it
    // does nothing while frame is null.
    LaunchedEffect(assigned) {
        if (assigned == null) return@LaunchedEffect; val authorized = YueAds.ensure(activity, 6_000, diagnostic)
        // ensure suspends, so skip, back, stop or the watchdog may have finished the attempt in
        // the meantime; in that case nothing is loaded.
        if (attempt.stage == AdAttempt.Stage.FINISHED) return@LaunchedEffect
        // When authorization fails, the current status text is reused as the exit message.
        if (!authorized) { done(YueAds.status.value + "，已继续使用"); return@LaunchedEffect }
        if (!attempt.beginLoading()) return@LaunchedEffect
        // The timer waits only for what is left of the ten seconds: if ensure returns 4,000 ms
        // after created, it waits 6,000 ms, and past 10,000 ms the delay is clamped to 0. It ends
        // the attempt only if the stage is still LOADING.
        loadTimeout = scope.launch { delay((10_000 - (SystemClock.elapsedRealtime() - created)).coerceAtLeast(0)); if (attempt.stage == AdAttempt.Stage.LOADING) { diagnostic.emit("load_fail", -1); done("开屏广告加载超时，已继续使用") } }
        val container = frame ?: return@LaunchedEffect
        // Only a positive size is required at this point; present() also checks that the container
        // is attached to a window.
        if (container.width <= 0 || container.height <= 0) { done("广告容器尚未就绪"); return@LaunchedEffect }
        val listener = object : SplashDriver.Listener {
            // When markReady returns false the callback is ignored. Presentation is posted to the
            // main handler only while the activity is resumed.
            override fun onLoaded() { if (!attempt.markReady()) return; loadTimeout?.cancel(); diagnostic.emit("loaded"); YueAds.report("ToBid 开屏已加载"); if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) handler.post { present() } }
            override fun onShown() { shown = true; diagnostic.emit("shown") }
            override fun onClosed() { diagnostic.emit("closed"); done("开屏广告关闭") }
            // The code from the SDK is logged either way; the exit message depends on whether the
            // ad had already appeared.
            override fun onShowFailed(code: Int, message: String?) {
                diagnostic.emit("show_fail", code, message)
                // shown is true only once onShown reported the ad as visible.
                if (!shown) done("ToBid 开屏展示暂不可用，已继续使用") else done("开屏广告展示中断")
            }
            // The timer is cancelled first, so it cannot report a second failure for the same
            // load.
            override fun onLoadFailed(code: Int, message: String?) { loadTimeout?.cancel(); diagnostic.emit("load_fail", code, message); done("ToBid 开屏加载失败，已继续使用") }
        }
            // Any exception from creating or loading the driver counts as a load failure with code
            // -1, and the timer is cancelled.
            try { splash = SplashDriver.create(activity, AdConfiguration.current, container, diagnostic, listener); diagnostic.emit("request"); YueAds.report("正在请求 ${AdConfiguration.current.provider} 开屏"); splash?.load() } catch (e: Exception) { diagnostic.emit("load_fail", -1); loadTimeout?.cancel(); done("广告请求失败，已继续使用") }
    }
    // 开屏属于独立广告流程；关闭前不向底层界面提供返回手势。
    BackHandler { diagnostic.emit("cancel"); done("广告已关闭") }
    Box(Modifier.fillMaxSize().background(Color.White).safeDrawingPadding(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Storing the view in frame from the factory is what starts the load effect above.
                AndroidView({ FrameLayout(it).also { container -> frame = container } }, Modifier.fillMaxSize())
                if (!shown) Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(Modifier.size(28.dp), Color(0xFF087F72), 2.dp)
                    Spacer(Modifier.height(12.dp))
                    Text("正在加载", color = Color(0xFF70858C), fontSize = 13.sp)
                }
            }
            // Fixed 72 dp brand row under the ad; the container above takes the remaining height
            // through weight.
            Row(Modifier.fillMaxWidth().height(72.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.brand_logo), "轻帧播放器", Modifier.size(40.dp))
                Spacer(Modifier.width(12.dp))
                Text("轻帧播放器", color = Color(0xFF18282F), fontSize = 20.sp)
            }
        }
        // Skip is offered only before onShown; after that the attempt ends through close, a show
        // failure or back.
        if (!shown) TextButton(onClick = { diagnostic.emit("cancel"); done("已跳过广告加载") }, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) { Text("跳过") }
    }
}
