/*
 * Starts the ToBid SDK with the stored personalisation choice. It records a readable result in
 * diagnostics, where code 0 means success, then passes the code on to done.
 */
package com.zennetra.player

import android.content.Context
import com.windmill.sdk.WindMillAd

object TobidSupport {
    var diagnostics = "ToBid 未初始化"
        private set

    fun initialize(context: Context, appId: String, done: (Int) -> Unit) {
        WindMillAd.sharedAds().setPersonalizedAdvertisingOn(YueAds.personalized(context))
        WindMillAd.sharedAds().startWithAppId(context, appId) { code ->
            diagnostics = if (code == 0) "ToBid 初始化成功" else "ToBid 初始化失败 $code"
            done(code)
        }
    }
}
