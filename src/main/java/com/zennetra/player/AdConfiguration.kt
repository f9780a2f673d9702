/*
 * Holds the ad configuration for the whole process. resolve reads the bundled string resources and
 * stores a reason in failure when a required value is blank. It keeps the result in current, with
 * enabled set only when no failure was found; the app key is required only for the sigmob
 * provider.
 */
package com.zennetra.player

import android.content.Context

object AdConfiguration {
    var current = SdkAdConfiguration(false, "", "", "")
    var origin = "尚未读取"
        private set
    var failure: String? = null
        private set

    // Reads the ad settings shipped in res/values/ad_config.xml.
    fun resolve(context: Context): SdkAdConfiguration {
        val r = context.resources
        val read = SdkAdConfiguration(false, r.getString(R.string.ad_app_id), r.getString(R.string.ad_app_key), r.getString(R.string.ad_splash_id), provider = r.getString(R.string.ad_provider))
        failure = when {
            read.appId.isBlank() -> "广告配置缺少应用 ID"
            read.splashId.isBlank() -> "广告配置缺少开屏广告位 ID"
            read.provider == "sigmob" && read.appKey.isBlank() -> "广告配置缺少 Sigmob 应用密钥"
            else -> null
        }
        origin = "应用内置配置"
        current = read.copy(enabled = failure == null)
        return current
    }
}
