// Stand-in for the Sigmob ad SDK, not the SDK: it starts on a non-blank app id and key, and its splash shows one
// plain "广告" view, so that the app's ad flow runs without the ad service.
package com.sigmob.windad

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

class WindAds private constructor() {
    var started = false
        private set
    var personalized = true
        private set

    fun setPersonalizedAdvertisingOn(on: Boolean) { personalized = on }

    fun startWithOptions(context: Context, appId: String, appKey: String, callback: (Boolean) -> Unit) {
        started = appId.isNotBlank() && appKey.isNotBlank()
        Handler(Looper.getMainLooper()).post { callback(started) }
    }

    companion object {
        private val shared = WindAds()
        fun sharedAds() = shared
    }
}

open class WindSplash(
    private val activity: Activity,
    private val placementId: String,
    private val listener: Listener,
    private val started: () -> Boolean = { WindAds.sharedAds().started },
) {
    interface Listener {
        fun onAdLoaded()
        fun onAdLoadFailed(code: Int, message: String)
        fun onAdShown()
        fun onAdShowFailed(code: Int, message: String)
        fun onAdClicked()
        fun onAdClosed()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: TextView? = null
    var isReady = false
        private set

    // Answers half a second later, as a network would.
    fun loadAd() {
        handler.postDelayed({
            isReady = started() && placementId.isNotBlank()
            if (isReady) listener.onAdLoaded() else listener.onAdLoadFailed(400200, "placement $placementId not available")
        }, 500)
    }

    fun showAd(container: ViewGroup) {
        if (!isReady) return listener.onAdShowFailed(400300, "ad not loaded")
        if (!container.isShown) return listener.onAdShowFailed(400301, "container not visible")
        isReady = false
        view = TextView(activity).apply {
            text = "广告"; textSize = 32f; gravity = Gravity.CENTER; setTextColor(Color.WHITE); setBackgroundColor(0xFF2B4C7E.toInt())
            setOnClickListener { listener.onAdClicked() }
        }
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        listener.onAdShown()
        handler.postDelayed({ destroy(); listener.onAdClosed() }, 3_000)
    }

    fun destroy() {
        handler.removeCallbacksAndMessages(null)
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
        isReady = false
    }
}
