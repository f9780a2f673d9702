/*
 * Builds display text from an ad error code and appends any message. For example, 400200 falls in
 * the 400000–499999 invalid-id range.
 */
package com.zennetra.player

object AdFailure {
    fun message(code: Int, message: String?) = when (code) {
        -1 -> "广告请求失败"
        in 400_000..499_999 -> "广告位或应用 ID 无效（$code）"
        else -> "暂无可展示的广告（$code）"
    } + (message?.let { "：$it" } ?: "")
}
