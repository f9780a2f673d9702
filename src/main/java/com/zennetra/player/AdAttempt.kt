/*
 * Tracks one splash ad attempt through a one-way chain of stages, NEW, LOADING, READY, SHOWING and
 * FINISHED. Each call moves the stage only from the stages it lists and returns whether it moved,
 * so a late or repeated callback gets false and changes nothing.
 */
package com.zennetra.player

import android.app.Activity
import androidx.compose.runtime.State

class AdAttempt {
    enum class Stage { NEW, LOADING, READY, SHOWING, FINISHED }

    var stage = Stage.NEW
        private set

    /**
     * Moves and returns true only when the current stage is among the from stages; for example,
     * timeout() while SHOWING returns false and leaves the stage alone.
     */
    private fun move(to: Stage, vararg from: Stage) = (stage in from).also { if (it) stage = to }

    fun beginLoading() = move(Stage.LOADING, Stage.NEW)

    fun markReady() = move(Stage.READY, Stage.LOADING)

    /**
     * The checks short-circuit, so move runs only when all four flags allow it; the stage
     * therefore stays unchanged if any flag fails.
     */
    fun canPresent(allowed: Boolean, resumed: Boolean, ready: Boolean, showRequested: Boolean) =
        allowed && resumed && ready && !showRequested && move(Stage.SHOWING, Stage.READY)

    // A refused show ends the attempt.
    fun show(ok: Boolean) = if (ok) move(Stage.SHOWING, Stage.LOADING, Stage.READY) else { finish(); false }

    fun timeout() = move(Stage.FINISHED, Stage.NEW, Stage.LOADING, Stage.READY)

    fun finish() = move(Stage.FINISHED, Stage.NEW, Stage.LOADING, Stage.READY, Stage.SHOWING)

    /**
     * Records the message and calls finished only on the first finish, so an attempt reports its
     * end once.
     */
    fun finish(activity: Activity, finished: State<() -> Unit>, message: String) {
        if (finish()) { YueAds.recordResult(activity, message); finished.value() }
    }
}
