/*
 * Draws the single status and settings screen: a progress card fed by the RunSnapshot passed in,
 * start and stop buttons for PingerService, a delay slider, an exclusion toggle, a scheduling
 * toggle with an interval slider, and a list of past runs. Settings are read once from Prefs into
 * remembered local state. They are edited in that state and written back to Prefs when a drag ends
 * or a checkbox changes. Scheduling changes also call Scheduler, so the stored flag and the
 * scheduled work change together, while permission requests go out through the two callbacks.
 */
package net.ralrito.risveglia.ui

import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.ralrito.risveglia.data.Prefs
import net.ralrito.risveglia.data.RunSnapshot
import net.ralrito.risveglia.service.PingerService
import net.ralrito.risveglia.worker.Scheduler

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    state: RunSnapshot,
    onAskBatteryWhitelist: () -> Unit,
    onAskOverlay: () -> Unit,
) {
    val ctx = LocalContext.current
    // Checked on every recomposition and not held in state; nothing here observes the permission,
    // so the warning card and the start button change only when the screen recomposes for some
    // other reason.
    val overlayOk = Settings.canDrawOverlays(ctx)
    // Built once and kept across recompositions; the same instance is HistoryList's remember key.
    val prefs = remember { Prefs(ctx) }

    // The delay is stored in milliseconds but edited in seconds, so 2500 ms becomes 2.5f here.
    var delaySec by remember { mutableStateOf(prefs.delayMs / 1000f) }
    var scheduleOn by remember { mutableStateOf(prefs.scheduleEnabled) }
    var days by remember { mutableStateOf(prefs.scheduleDays.toFloat()) }
    var excludeSelf by remember { mutableStateOf(prefs.excludeSelf) }

    Scaffold(topBar = {
        CenterAlignedTopAppBar(title = { Text("Risveglia") })
    }) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .padding(16.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ---- Status/progress ----
            ProgressCard(state)

            // When overlay permission is missing, this card appears and the start button below is
            // disabled.
            if (!overlayOk) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Permesso overlay mancante", fontWeight = FontWeight.SemiBold)
                        Text("Senza overlay le overlay-app (es. OCO Budget) vengono saltate automaticamente.")
                        Button(onClick = onAskOverlay) { Text("Concedi overlay") }
                    }
                }
            }

            // ---- Actions ----
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Starting needs both that no run is in progress and that the overlay permission
                // is granted.
                Button(
                    onClick = { PingerService.start(ctx) },
                    enabled = !state.running && overlayOk,
                ) { Text("Avvia ora") }
                // Stop is enabled only while the snapshot reports a running pass.
                OutlinedButton(
                    onClick = { PingerService.stop(ctx) },
                    enabled = state.running,
                ) { Text("Stop") }
                TextButton(onClick = onAskBatteryWhitelist) {
                    Text("Whitelist batteria")
                }
            }

            // ---- Info ----
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Come funziona", fontWeight = FontWeight.Medium)
                    Text("Le app vengono aperte una alla volta e poi chiuse.", style = MaterialTheme.typography.bodySmall)
                }
            }

            // ---- Delay slider ----
            HorizontalDivider()
            Text("Impostazioni", style = MaterialTheme.typography.titleMedium)
            Text("Delay tra app: ${"%.1f".format(delaySec)} s")
            // A range of 1 to 5 with 7 steps gives 9 stops 0.5 s apart (1, 1.5, … 5). Prefs is
            // written once per gesture, when the drag ends, so 2.5 s is stored as 2500 ms.
            Slider(
                value = delaySec,
                onValueChange = { delaySec = it },
                valueRange = 1f..5f,
                steps = 7,
                onValueChangeFinished = {
                    prefs.delayMs = (delaySec * 1000).toLong()
                },
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Updates the local state and Prefs in the same callback, so no separate save step
                // exists for this option.
                Checkbox(checked = excludeSelf, onCheckedChange = {
                    excludeSelf = it; prefs.excludeSelf = it
                })
                Text("Escludi questa app")
            }

            // ---- Scheduling ----
            HorizontalDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The flag is stored before Scheduler is called; turning it on schedules with the
                // interval currently on the slider, and turning it off cancels the scheduled work.
                Checkbox(checked = scheduleOn, onCheckedChange = {
                    scheduleOn = it
                    prefs.scheduleEnabled = it
                    if (it) Scheduler.schedule(ctx, days.toInt()) else Scheduler.cancel(ctx)
                })
                Text("Esegui automaticamente")
            }
            if (scheduleOn) {
                Text("Ogni ${days.toInt()} giorni")
                // A range of 1 to 30 with 28 steps gives 30 stops, one per whole day, so toInt()
                // loses nothing once the slider settles. On release, the new interval is stored
                // and the work is scheduled again. The slider exists only while scheduling is on,
                // so changing the interval never schedules anything while it is off.
                Slider(
                    value = days,
                    onValueChange = { days = it },
                    valueRange = 1f..30f,
                    steps = 28,
                    onValueChangeFinished = {
                        prefs.scheduleDays = days.toInt()
                        Scheduler.schedule(ctx, days.toInt())
                    },
                )
            }

            // ---- History ----
            HorizontalDivider()
            Text("Storico", style = MaterialTheme.typography.titleMedium)
            HistoryList(prefs)
        }
    }
}

@Composable
private fun ProgressCard(state: RunSnapshot) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors()) {
        Column(Modifier.padding(16.dp)) {
            if (state.running) {
                Text("In esecuzione", fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // The label falls back to the package name when it is blank.
                Text("${state.index} / ${state.total} — ${state.currentLabel.ifBlank { state.currentPkg }}")
                Spacer(Modifier.height(8.dp))
                // A total of zero gives an empty bar instead of dividing by zero; 3 of 12 gives
                // 0.25. The coerceIn below keeps the bar in range if index ever goes past total.
                val frac = if (state.total == 0) 0f else state.index.toFloat() / state.total
                LinearProgressIndicator(progress = { frac.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                // The counters line appears only once something has been skipped or has failed.
                if (state.errors > 0 || state.skipped > 0) {
                    Spacer(Modifier.height(8.dp))
                    Text("Saltate ${state.skipped} · errori ${state.errors}", style = MaterialTheme.typography.bodySmall)
                }
            } else {
                Text("Pronto", fontWeight = FontWeight.SemiBold)
                // With no summary stored, the idle card shows only the ready title.
                state.lastSummary?.let {
                    Spacer(Modifier.height(4.dp))
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun HistoryList(prefs: Prefs) {
    // Read when this composable first runs with this Prefs and kept across recompositions; because
    // HomeScreen remembers its Prefs, the list is not read again while the screen stays composed.
    val items = remember(prefs) { prefs.history() }
    if (items.isEmpty()) {
        Text("Nessuna run.", style = MaterialTheme.typography.bodySmall)
        // An empty history shows the placeholder and skips creating the formatter and the list.
        return
    }
    // Created once and reused for every row; it gives day/month and 24-hour time in the device
    // locale.
    val fmt = remember { SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The time of each entry is passed to Date as epoch milliseconds. The summary is printed
        // as it is.
        items(items) { entry ->
            Text("${fmt.format(Date(entry.timeMs))} · ${entry.summary}", style = MaterialTheme.typography.bodySmall)
        }
    }
}
