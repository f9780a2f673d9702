package com.zennetra.player

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The host's part under Robolectric: launches MainActivity and prints what each window shows.
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() { println(app.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)) }
}
