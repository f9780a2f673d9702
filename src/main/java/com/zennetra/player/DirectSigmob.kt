/*
 * Starts the Sigmob SDK with the configured app id and key, after setting personalisation from the
 * stored choice; done receives whether the start succeeded.
 */
package com.zennetra.player

import android.content.Context
import com.sigmob.windad.WindAds

object DirectSigmob {
    fun initialize(context: Context, configuration: SdkAdConfiguration, done: (Boolean) -> Unit) {
        WindAds.sharedAds().setPersonalizedAdvertisingOn(YueAds.personalized(context))
        WindAds.sharedAds().startWithOptions(context, configuration.appId, configuration.appKey, done)
    }
}
