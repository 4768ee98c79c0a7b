package com.zenvilix.dedband

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.zenvilix.dedband.data.LogUploader
import com.zenvilix.dedband.data.WatchPrefs

/**
 * Watcher liveness as a single source of truth, shared by the keeper worker
 * and the server's wake pushes — one implementation instead of two copies
 * that can drift.
 *
 * Process-alive is not enough: a service can keep running while its output
 * stops, and a process-alive-only check then reads "healthy" forever. A
 * stalled watcher is treated as dead and restarted via restart(), which
 * stops the service before starting it again.
 */
object WatcherHealth {

    /**
     * 45 minutes, or 2,700,000 ms.
     */
    private const val STALL_MS = 45 * 60 * 1000L

    /** Before API 29 (Q) there is no separate background permission: the foreground grant covers it. */
    fun backgroundLocationGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    /** Returns (human summary, true if the caller should restart the watcher). */
    fun check(context: Context): Pair<String, Boolean> {
        val now = System.currentTimeMillis()
        val running = DedbandService.isRunning()
        val lastReading = WatchPrefs.lastReadingAt(context)
        val startedAt = WatchPrefs.watcherStartedAt(context)

        // Freshest evidence wins. If readings have resumed for a restarted
        // watcher, stale pre-restart readings must stop condemning it.
        val stalled = running && if (lastReading > startedAt) {
            now - lastReading > STALL_MS
        } else {
            startedAt > 0L && now - startedAt > STALL_MS
        }
        val state = when {
            !running -> "NOT RUNNING"
            stalled -> "STALLED"
            else -> "ok"
        }
        val summary = "watcher=$state lastReading=${ago(now, lastReading)} " +
            "lastServerWake=${ago(now, WatchPrefs.lastServerWakeAt(context))} " +
            "unsent=${LogUploader.pendingCount(context)} " +
            "bgLocation=${if (backgroundLocationGranted(context)) "yes" else "NO"}"
        // Appending the blockers puts likely causes of a stall or refusal into the same log line.
        return Pair("$summary ${blockers(context)}", stalled)
    }

    private fun blockers(context: Context): String {
        val lm = context.getSystemService(LocationManager::class.java)
        val am = context.getSystemService(ActivityManager::class.java)
        val pm = context.getSystemService(PowerManager::class.java)
        // A null system service reports the unfavourable value ("NO" or "no") rather than
        // throwing.
        return "locationOn=${if (lm?.isLocationEnabled == true) "yes" else "NO"} " +
            "bgRestricted=${if (am?.isBackgroundRestricted == true) "YES" else "no"} " +
            "batteryOptExempt=${if (pm?.isIgnoringBatteryOptimizations(context.packageName) == true) "yes" else "NO"}"
    }

    /** stopService first: startForegroundService on a live service just calls
     * its onStartCommand, so the restart would otherwise be silently inert. */
    fun restart(context: Context) {
        val intent = Intent(context, DedbandService::class.java)
        context.stopService(intent)
        // If this start throws, the service is left stopped. Both callers catch the failure and
        // log it.
        ContextCompat.startForegroundService(context, intent)
    }

    private fun ago(now: Long, then: Long): String =
        if (then <= 0L) "never" else "${(now - then) / 60_000}m ago"
}
