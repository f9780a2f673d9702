/*
 * Keeps a random install id in memory, read from the ad prefs or created there, but only once
 * consent allows. summary shows the id's first eight characters, and clear forgets only the
 * in-memory copy.
 */
package com.zennetra.player

import android.content.Context
import java.util.UUID

object AdIdentifiers {
    @Volatile var isForeground = false
    private var installId: String? = null

    val summary: String
        get() = installId?.let { "随机安装标识 ${it.take(8)}…" } ?: "未读取广告标识"

    // Only after consent: loads the random install id, or makes it once.
    fun prepare(context: Context) {
        if (!YueAds.allowed(context)) return
        val prefs = YueAds.prefs(context)
        installId = prefs.getString("install_id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("install_id", it).apply() }
    }

    fun clear() { installId = null }
}
