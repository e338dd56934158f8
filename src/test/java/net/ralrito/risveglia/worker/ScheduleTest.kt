/*
 * Checks the periodic auto-run. Ticking the second toggle enqueues unique periodic work named
 * risveglia_periodic every 7 days, and moving the second slider changes that interval. Unticking
 * cancels the work, and running the worker on its own starts PingerService.
 */
package net.ralrito.risveglia.worker

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import net.ralrito.risveglia.MainActivity
import net.ralrito.risveglia.service.PingerService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    // The host's part: Android creates the manifest's providers before the app's screens.
    init {
        // Running InitializationProvider by hand initializes WorkManager through App Startup, as
        // the manifest's provider would. Without it, WorkManager.getInstance fails because
        // WorkManager was never initialized.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun scheduled(): WorkInfo? =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("risveglia_periodic").get().singleOrNull()

    @Test
    fun tickingSchedulesEveryNDaysAndUntickingCancels() {
        val autoRun = compose.onAllNodes(isToggleable())[1]
        autoRun.performClick()
        compose.onNodeWithText("Ogni 7 giorni").assertExists()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled()!!.state)
        // Checks the default interval through the period that WorkManager stored.
        assertEquals(TimeUnit.DAYS.toMillis(7), scheduled()!!.periodicityInfo!!.repeatIntervalMillis)

        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(14f) }
        compose.onNodeWithText("Ogni 14 giorni").assertExists()
        assertEquals(TimeUnit.DAYS.toMillis(14), scheduled()!!.periodicityInfo!!.repeatIntervalMillis)

        autoRun.performClick()
        // Cancelled unique work still reports its info, so the state reads CANCELLED and the entry
        // is still there.
        assertEquals(WorkInfo.State.CANCELLED, scheduled()!!.state)
    }

    @Test
    fun workerStartsTheRun() {
        // doWork is a suspend call, so runBlocking runs it to completion. The worker is built
        // directly, without being scheduled.
        runBlocking { TestListenableWorkerBuilder<PingerWorker>(app).build().doWork() }
        assertEquals(PingerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
