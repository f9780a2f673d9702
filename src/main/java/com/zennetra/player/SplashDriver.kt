/*
 * Puts the two SDK splash classes behind one interface. create picks WindSplash for the sigmob
 * provider and WindMillSplash for any other, adapts the SDK callbacks to a Listener, and returns a
 * driver that forwards load, isReady, show and destroy to the chosen ad. Click events go to the
 * attempt's trace before the listener hears them.
 */
package com.zennetra.player

import android.app.Activity
import android.widget.FrameLayout
import com.sigmob.windad.WindSplash
import com.windmill.sdk.WindMillSplash

interface SplashDriver {
    fun load()

    fun isReady(): Boolean

    fun show(container: FrameLayout)

    fun destroy()

    // Drivers call the on... names and clicked; the on... names fall back on the older names.
    interface Listener {
        fun loaded() {}
        fun presented() {}
        fun failed(code: Int, showing: Boolean) {}
        fun clicked() {}
        fun closed(skipped: Boolean) {}
        fun onLoaded() = loaded()
        fun onShown() = presented()
        // An SDK close always reaches closed with skipped set to false, so a close from the SDK is
        // never reported as a skip.
        fun onClosed() = closed(false)
        // The show and load defaults drop the message and differ only in the showing flag, which
        // is how failed tells a show failure from a load failure.
        fun onShowFailed(code: Int, message: String?) = failed(code, true)
        fun onLoadFailed(code: Int, message: String?) = failed(code, false)
    }

    companion object {
        fun create(activity: Activity, configuration: SdkAdConfiguration, container: FrameLayout, trace: AdTelemetry.Attempt, listener: Listener): SplashDriver {
            val events = object : WindSplash.Listener {
                override fun onAdLoaded() = listener.onLoaded()
                override fun onAdLoadFailed(code: Int, message: String) = listener.onLoadFailed(code, message)
                override fun onAdShown() = listener.onShown()
                override fun onAdShowFailed(code: Int, message: String) = listener.onShowFailed(code, message)
                override fun onAdClicked() { trace.emit("click"); listener.clicked() }
                override fun onAdClosed() = listener.onClosed()
            }
            // Any provider other than exactly "sigmob", including a blank one, gets the ToBid
            // splash.
            val ad = if (configuration.provider == "sigmob") WindSplash(activity, configuration.splashId, events) else WindMillSplash(activity, configuration.splashId, events)
            return object : SplashDriver {
                override fun load() = ad.loadAd()
                override fun isReady() = ad.isReady
                // Shows into the container passed at call time.
                override fun show(container: FrameLayout) = ad.showAd(container)
                override fun destroy() = ad.destroy()
            }
        }
    }
}
