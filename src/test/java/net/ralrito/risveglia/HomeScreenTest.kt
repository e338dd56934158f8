/*
 * Drives MainActivity under Robolectric and checks the home screen. It covers the initial texts,
 * the two permission buttons opening the settings page for this package, and the screen rebuilding
 * after overlay is granted and the activity resumes. It also checks that history keeps the newest
 * ten runs, newest first. Started activities are read back from the Robolectric application shadow
 * and are not actually launched.
 */
package net.ralrito.risveglia

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.util.TimeZone
import net.ralrito.risveglia.data.HistoryEntry
import net.ralrito.risveglia.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun assertOpenedForThisApp(action: String) {
        // Pops the next intent recorded by startActivity. If nothing was started this is null, and
        // the next line fails.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(action, intent.action)
        assertEquals("package:net.ralrito.risveglia", intent.dataString)
    }

    @Test
    fun opensOnTitleStatusAndEmptyHistory() {
        compose.onNodeWithText("Risveglia").assertExists()
        compose.onNodeWithText("Pronto").assertExists()
        compose.onNodeWithText("Nessuna run.").assertExists()
    }

    @Test
    fun overlayCardAsksForThePermissionAndGoesOnceGranted() {
        // The test starts without overlay permission, so the start button stays disabled until it
        // is granted.
        compose.onNodeWithText("Avvia ora").assertIsNotEnabled()
        compose.onNodeWithText("Concedi overlay").performClick()
        assertOpenedForThisApp(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)

        // Granted in the settings screen, then back to the app.
        ShadowSettings.setCanDrawOverlays(true)
        // Moving to STARTED and back to RESUMED fires onResume, which bumps the key in
        // MainActivity. HomeScreen is then recomposed and reads the permission again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Permesso overlay mancante").assertDoesNotExist()
        compose.onNodeWithText("Avvia ora").assertIsEnabled()
    }

    @Test
    fun batteryWhitelistAsksForThisApp() {
        compose.onNodeWithText("Whitelist batteria").performClick()
        assertOpenedForThisApp(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
    }

    @Test
    fun historyShowsTheNewestTenNewestFirst() {
        // Fixing the zone to UTC makes the formatted time the same on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val prefs = Prefs(app)
        val base = 1_772_721_000_000 // 05/03/2026 14:30 UTC
        // Entries are one minute apart, so run 12 ends at base plus 12 minutes, which the screen
        // shows as 14:42.
        for (i in 1..12) prefs.appendHistory(HistoryEntry(base + i * 60_000L, "run $i"))
        // Twelve appends keep only the last ten: runs 12 down to 3.
        assertEquals((12 downTo 3).map { "run $it" }, prefs.history().map { it.summary })

        // Recreating the activity makes the screen read the history written after launch.
        compose.activityRule.scenario.recreate()
        compose.onAllNodesWithText(" · run ", substring = true)[0].assertTextEquals("05/03 14:42 · run 12")
        prefs.clearHistory()
        assertEquals(emptyList<HistoryEntry>(), prefs.history())
    }
}
