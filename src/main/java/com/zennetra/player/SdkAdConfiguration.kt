package com.zennetra.player

/**
 * ttlSeconds defaults to 15 * 60 = 900 seconds, or 15 minutes.
 */
data class SdkAdConfiguration(
    val enabled: Boolean,
    val appId: String,
    val appKey: String,
    val splashId: String,
    val revision: String = "bundled",
    val ttlSeconds: Int = 15 * 60,
    val provider: String = "tobid",
    val environment: String = "production",
    val telemetryToken: String = "",
) {
    // Leaves the ids, key and token out of the text form.
    override fun toString(): String = "SdkAdConfiguration(enabled=$enabled, revision=$revision)"
}
