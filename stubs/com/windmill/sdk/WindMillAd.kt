// Stand-in for the ToBid ad SDK, not the SDK: it starts on a non-blank app id, and its splash is the Sigmob
// stand-in's plain "广告" view, so that the app's ad flow runs without the ad service.
package com.windmill.sdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.sigmob.windad.WindSplash

class WindMillAd private constructor() {
    var started = false
        private set
    var personalized = true
        private set
    var programmaticRecommend = true
        private set

    fun setPersonalizedAdvertisingOn(on: Boolean) { personalized = on }

    fun setProgrammaticRecommendOn(on: Boolean) { programmaticRecommend = on }

    fun startWithAppId(context: Context, appId: String, callback: (Int) -> Unit) {
        started = appId.isNotBlank()
        Handler(Looper.getMainLooper()).post { callback(if (started) 0 else 400100) }
    }

    companion object {
        private val shared = WindMillAd()
        fun sharedAds() = shared
    }
}

class WindMillSplash(activity: Activity, placementId: String, listener: Listener) :
    WindSplash(activity, placementId, listener, { WindMillAd.sharedAds().started })
