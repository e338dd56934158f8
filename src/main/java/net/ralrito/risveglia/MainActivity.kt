/*
 * Hosts the app's single screen. It collects the shared run state and shows HomeScreen, whose two
 * permission buttons open the system settings page for this package. A counter bumped in onResume,
 * together with the running flag, forms the key around HomeScreen. Returning from settings, or
 * starting or ending a run, therefore throws away the screen's remembered state and builds it
 * again.
 */
package net.ralrito.risveglia

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import net.ralrito.risveglia.data.RunState
import net.ralrito.risveglia.ui.HomeScreen

class MainActivity : ComponentActivity() {
    /**
     * Counts the returns to this screen. HomeScreen is composed anew on each, and when a run starts or
     * ends, so that a permission granted in settings and the history appended by a run show.
     */
    private var resumes by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest starts this activity with the splash theme.
        setTheme(R.style.Theme_RisvegliaApp)
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                val state by RunState.flow.collectAsState()
                key(resumes, state.running) {
                    HomeScreen(
                        state = state,
                        onAskBatteryWhitelist = { openForThisApp(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) },
                        onAskOverlay = { openForThisApp(Settings.ACTION_MANAGE_OVERLAY_PERMISSION) },
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumes++
    }

    /**
     * The package: URI names this app, so the settings screen opens on this app's own entry.
     * HomeScreenTest checks both this action and this data.
     */
    private fun openForThisApp(action: String) = startActivity(Intent(action, Uri.parse("package:$packageName")))
}
