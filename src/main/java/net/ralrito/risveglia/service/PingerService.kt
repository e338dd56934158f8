/*
 * Runs one pass over the launchable apps inside a foreground service. onStartCommand posts the
 * notification, marks RunState as running and starts a worker thread. runAll then opens each
 * chosen app, waits, brings MainActivity back to the front and asks the system to kill the app's
 * background processes. Progress and the final summary flow through RunState, which the screen
 * collects. PingerService.stop only sets a flag that the loop checks before each app, and the
 * summary is also appended to the saved history.
 */
package net.ralrito.risveglia.service

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.provider.Settings
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread
import net.ralrito.risveglia.MainActivity
import net.ralrito.risveglia.R
import net.ralrito.risveglia.data.HistoryEntry
import net.ralrito.risveglia.data.Prefs
import net.ralrito.risveglia.data.RunState

/**
 * Opens the apps that have a launcher entry one at a time and closes each again, as a foreground service.
 */
class PingerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(NotificationChannel(CHANNEL, "Run", NotificationManager.IMPORTANCE_LOW))
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_run)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Risveglio delle app in corso")
                .build(),
        )
        // Only a start command that finds no run in progress launches a thread. A repeated start
        // only refreshes the foreground notification and does not begin a second loop.
        if (!RunState.flow.value.running) {
            // The flag is cleared here because a stop left over from the previous run would
            // otherwise end this run before its first app.
            RunState.stopRequested = false
            RunState.update { it.copy(running = true, startMs = System.currentTimeMillis()) }
            thread { runAll() }
        }
        // If the process is killed, the system does not restart the service, so an interrupted run
        // is not resumed.
        return START_NOT_STICKY
    }

    private fun runAll() {
        val prefs = Prefs(this)
        val pm = packageManager
        val overlayOk = Settings.canDrawOverlays(this)
        val skipPrefixes = prefs.skipPrefixes
        // An app with several launcher activities is counted once, by package. partition puts the
        // apps to open first and the skipped ones second: with three apps of which one matches a
        // skip prefix, toOpen holds 2 and skipped holds 1. This app is filtered out before
        // partition, so it is never counted as skipped.
        val (toOpen, skipped) = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .distinctBy { it.activityInfo.packageName }
            .filterNot { prefs.excludeSelf && it.activityInfo.packageName == packageName }
            .partition { ri ->
                val pkg = ri.activityInfo.packageName
                // Without the overlay permission, the apps that ask for it are left out too.
                skipPrefixes.none { pkg.startsWith(it) } && (overlayOk ||
                    pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions
                        ?.contains(Manifest.permission.SYSTEM_ALERT_WINDOW) != true)
            }
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        var opened = 0
        var errors = 0
        for ((i, ri) in toOpen.withIndex()) {
            // The flag is checked once per app, so a stop takes effect after the current app's
            // delay, before the next launch.
            if (RunState.stopRequested) break
            val pkg = ri.activityInfo.packageName
            // index is 1-based, so the screen shows 1 / 2 while the first of two apps is open.
            RunState.update {
                it.copy(
                    total = toOpen.size, index = i + 1, currentPkg = pkg,
                    currentLabel = ri.loadLabel(pm).toString(), skipped = skipped.size, errors = errors,
                )
            }
            val launch = pm.getLaunchIntentForPackage(pkg)
            // An app with no launch intent, or whose start throws, counts as an error and gets no
            // delay and no kill.
            if (launch == null || runCatching { startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isFailure) {
                errors++
                continue
            }
            opened++
            Thread.sleep(prefs.delayMs)
            // Bringing this app's screen forward puts the opened app in the background, and
            // killBackgroundProcesses only acts on background processes.
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
            am.killBackgroundProcesses(pkg)
        }
        // Elapsed seconds are truncated: a run from startMs 10_000 to 73_900 reports 63 s.
        val seconds = (System.currentTimeMillis() - RunState.flow.value.startMs) / 1000
        val summary = "Aperte $opened app, saltate ${skipped.size}, errori $errors in $seconds s"
        prefs.appendHistory(HistoryEntry(System.currentTimeMillis(), summary))
        stopSelf()
        // Clearing running is what PingerServiceTest waits for. It also changes the key in
        // MainActivity, so HomeScreen is rebuilt and shows the new history entry.
        RunState.update { it.copy(running = false, skipped = skipped.size, errors = errors, lastSummary = summary) }
    }

    companion object {
        private const val CHANNEL = "run"
        private const val NOTIFICATION_ID = 1

        fun start(ctx: Context) {
            // startForegroundService obliges the service to call startForeground promptly, which
            // onStartCommand does right after creating the channel.
            ContextCompat.startForegroundService(ctx, Intent(ctx, PingerService::class.java))
        }

        /** Asks the run in progress to end before its next app. */
        fun stop(ctx: Context) {
            RunState.stopRequested = true
        }
    }
}
