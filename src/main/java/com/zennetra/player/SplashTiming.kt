/*
 * Gives the time left of a 10,000 ms window, floored at 0; 4,000 ms elapsed leaves 6,000.
 */
package com.zennetra.player

object SplashTiming {
    fun remaining(startedAt: Long, now: Long) = (10_000 - (now - startedAt)).coerceAtLeast(0)
}
