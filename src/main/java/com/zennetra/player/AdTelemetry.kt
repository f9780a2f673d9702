package com.zennetra.player

import android.content.Context

object AdTelemetry {
    private const val LIMIT = 200

    // One attempt's events, kept in the app's prefs as tab-separated lines (time, install id, event, code,
    // message), the newest LIMIT lines across attempts; nothing is kept without consent.
    class Attempt(private val context: Context) {
        fun emit(event: String, code: Int = 0, message: String? = null) {
            if (!YueAds.allowed(context)) return
            val prefs = YueAds.prefs(context)
            val line = listOf(System.currentTimeMillis(), prefs.getString("install_id", ""), event, code, message.orEmpty().replace(Regex("\\s"), " ")).joinToString("\t")
            val lines = prefs.getString("telemetry", "")!!.lines().filter { it.isNotEmpty() } + line
            prefs.edit().putString("telemetry", lines.takeLast(LIMIT).joinToString("\n")).apply()
        }
    }

    fun clear(context: Context) { YueAds.prefs(context).edit().remove("telemetry").remove("install_id").apply() }
}
