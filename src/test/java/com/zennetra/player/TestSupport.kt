package com.zennetra.player

import android.content.Context
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf

// YueAds keeps its start state for the process, and Robolectric runs every test in one process.
fun resetAds() {
    for (name in listOf("ready", "initializationAttempted")) YueAds::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, false)
}

fun ensureNow(context: Context): Boolean? {
    var result: Boolean? = null
    CoroutineScope(Dispatchers.Main).launch { result = YueAds.ensure(context, 6_000) }
    shadowOf(Looper.getMainLooper()).idle()
    return result
}
