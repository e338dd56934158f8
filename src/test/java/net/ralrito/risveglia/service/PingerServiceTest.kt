/*
 * Runs PingerService against a Robolectric package manager that holds fake launcher apps. It
 * checks which packages the service opens, what it skips, and how the screen and history report
 * the run. The init block installs the apps before the compose rule launches MainActivity. Each
 * test then clicks or calls a start, and the run helper builds the service by hand from the
 * recorded start intent. The helper waits for RunState to stop running and reads back the packages
 * that were launched.
 */
package net.ralrito.risveglia.service

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import net.ralrito.risveglia.MainActivity
import net.ralrito.risveglia.data.Prefs
import net.ralrito.risveglia.data.RunState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class PingerServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    // Before the rule launches the activity: three apps beside this one, the last with a skip prefix.
    init {
        // RunState is shared by every test in the process, so it is reset for each test instance.
        // A running flag left over from an earlier test would make onStartCommand skip the run.
        RunState.reset()
        ShadowSettings.setCanDrawOverlays(true)
        for (pkg in listOf("org.example.notes", "org.example.maps", "com.google.android.apps.authenticator2")) {
            install(pkg)
        }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun install(pkg: String, vararg permissions: String) {
        // Each fake app gets a PackageInfo listing its requested permissions, which runAll reads
        // to spot overlay apps. It also gets a MAIN/LAUNCHER filter, so queryIntentActivities
        // returns it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; requestedPermissions = arrayOf(*permissions) })
        val main = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Runs the service that [start] asks for, and returns the packages it opened. */
    private fun run(start: () -> Unit = { compose.onNodeWithText("Avvia ora").performClick() }, meanwhile: () -> Unit = {}): List<String> {
        start()
        // Robolectric only records startForegroundService, so the service is created here and its
        // start command is delivered from the recorded intent.
        Robolectric.buildService(PingerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        meanwhile()
        // Polls the running flag, which the worker thread clears at the end of runAll.
        compose.waitUntil(10_000) { !RunState.flow.value.running }
        // Launch intents, not the ones that bring this app's screen back.
        return generateSequence { shadowOf(app).nextStartedActivity }
            .filter { it.action == Intent.ACTION_MAIN }.map { it.component!!.packageName }.toList()
    }

    @Test
    fun runNowOpensEachAppOnceAndSkipsByPrefix() {
        // Of the three installed apps, the one with a skip prefix is left out, and this app is
        // excluded by default, so two apps are opened. The result is sorted because launcher query
        // order is not fixed.
        assertEquals(listOf("org.example.maps", "org.example.notes"), run().sorted())
        compose.onNodeWithText("Pronto").assertExists()
        val summary = "Aperte 2 app, saltate 1, errori 0"
        // In the status card and in the history.
        compose.onAllNodesWithText(summary, substring = true).assertCountEquals(2)
        // Elapsed seconds vary from run to run, so only the part before " in " is compared.
        assertEquals(listOf(summary), Prefs(app).history().map { it.summary.substringBefore(" in ") })
    }

    @Test
    fun withoutOverlayPermissionOverlayAppsAreSkipped() {
        ShadowSettings.setCanDrawOverlays(false)
        install("org.example.bubbles", Manifest.permission.SYSTEM_ALERT_WINDOW)
        // Without overlay permission, the new overlay app joins the prefix-skipped app, which
        // gives skipped 2. The service is started directly because the screen's start button stays
        // disabled without the permission.
        assertEquals(listOf("org.example.maps", "org.example.notes"), run({ PingerService.start(app) }).sorted())
        assertEquals(2, RunState.flow.value.skipped)
    }

    @Test
    fun stopEndsTheRunBeforeTheLastApp() {
        val opened = run {
            // This block runs while the worker thread is busy. Waiting for index 1 means the first
            // app is open, so the stop lands before the second.
            compose.waitUntil(5_000) { RunState.flow.value.index == 1 }
            compose.onNodeWithText("1 / 2 — ", substring = true).assertExists()
            compose.onNodeWithText("Stop").performClick()
        }
        assertEquals(1, opened.size)
    }

    @Test
    fun withExcludeSelfOffThisAppIsOpenedToo() {
        // The first toggle is the exclude-self switch. Turning it off lets runAll keep this
        // package in the list it opens.
        compose.onAllNodes(isToggleable())[0].performClick()
        assertTrue("net.ralrito.risveglia" in run())
    }

    @Test
    fun delaySliderStoresMilliseconds() {
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(2.5f) }
        compose.onNodeWithText("Delay tra app: 2.5 s").assertExists()
        assertEquals(2500L, Prefs(app).delayMs)
    }
}
