/*
 * Shows the ad settings screen inside safe-drawing padding and draws the startup splash layer over
 * the whole window, outside that padding. onStart and onStop keep AdIdentifiers.isForeground in
 * step with visibility. The tests show that YueAds.ensure requires this flag before it starts the
 * ad service.
 */
package com.zennetra.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { Box(Modifier.fillMaxSize().background(Color(0xFF101A22))) { Box(Modifier.safeDrawingPadding()) { LocalAdSettings() }; LocalStartupAds() } }
    }

    override fun onStart() { AdIdentifiers.isForeground = true; super.onStart() }

    override fun onStop() { AdIdentifiers.isForeground = false; super.onStop() }
}
