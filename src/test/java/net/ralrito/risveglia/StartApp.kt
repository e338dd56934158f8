/*
 * Launches MainActivity under the compose test rule and prints the whole semantics tree, with no
 * depth limit, so the screen's contents can be read from the console.
 */
package net.ralrito.risveglia

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the README's start command. Launches MainActivity in Robolectric, the app's host here,
 * and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}
