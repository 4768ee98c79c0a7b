/*
 * Decides whether the app can watch and keeps the user warned when it cannot. report takes the
 * application context, asks missing for the list of gaps, and either cancels the warning or posts
 * it through notify before logging a note. missing combines three runtime-permission checks made
 * through has with a background-location check delegated to WatcherHealth and a
 * battery-optimization check. The warning always uses one notification ID, so each post replaces
 * the previous one and clear removes it.
 */
package com.zenvilix.dedband

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.zenvilix.dedband.data.SignalLogger

/**
 * Checks the permissions and settings the app needs. When any is missing it
 * posts a notification that opens the fix screen, and writes a line to the
 * log; once nothing is missing the notification is cleared.
 */
object PermissionGuard {

    private const val CHANNEL_ID = "dedband_permissions"
    /**
     * The same ID is used by notify and clear, so there is never more than one warning at a time.
     */
    private const val NOTIFICATION_ID = 2
    /**
     * Extra key set on the tap intent; it is public so MainActivity can look for it.
     */
    const val EXTRA_FIX_PERMISSIONS = "fix_permissions"

    /**
     * Returns readable labels in a fixed order, and an empty list means nothing is missing. For
     * example, with every permission granted but battery optimization still on, the result is
     * ["Battery: Unrestricted"].
     */
    fun missing(context: Context): List<String> {
        val missing = mutableListOf<String>()
        if (!has(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            missing.add("Location")
        }
        if (!has(context, Manifest.permission.READ_PHONE_STATE)) {
            missing.add("Phone (signal strength)")
        }
        // Notifications are only a runtime permission from API 33, so older devices skip this
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !has(context, Manifest.permission.POST_NOTIFICATIONS)
        ) {
            missing.add("Notifications")
        }
        if (!WatcherHealth.backgroundLocationGranted(context)) {
            missing.add("Location: Allow all the time")
        }
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
            missing.add("Battery: Unrestricted")
        }
        return missing
    }

    /** Posts or clears the warning and logs what is missing, tagged with [where]. */
    fun report(context: Context, where: String) {
        // The application context is used so that the notification and the log thread do not keep
        // an Activity alive.
        val app = context.applicationContext
        val missing = missing(app)
        if (missing.isEmpty()) {
            clear(app)
            return
        }
        // If notifications are disabled, a post would show nothing, so it is skipped and the log
        // note says no warning was shown.
        val canNotify = NotificationManagerCompat.from(app).areNotificationsEnabled()
        if (canNotify) {
            notify(app, missing)
        }
        val note = "$where: missing ${missing.joinToString(", ")}" +
            if (canNotify) "" else " (notifications are off, so no warning could be shown)"
        // The log call runs on a new thread, so the caller is not held up. Every call to report
        // that finds something missing starts its own thread.
        Thread { SignalLogger.log(app, "PERMISSIONS_MISSING", null, null, null, null, note) }.start()
    }

    fun clear(context: Context) {
        NotificationManagerCompat.from(context.applicationContext).cancel(NOTIFICATION_ID)
    }

    private fun notify(context: Context, missing: List<String>) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only on first use. After that Android keeps its existing
        // settings.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Dedband needs permissions",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
        // With a fixed request code and FLAG_UPDATE_CURRENT, each post reuses one PendingIntent
        // and refreshes its extras.
        val fix = PendingIntent.getActivity(
            context,
            1,
            Intent(context, MainActivity::class.java).putExtra(EXTRA_FIX_PERMISSIONS, true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val text = "Dedband is NOT watching. Missing: ${missing.joinToString(", ")}. Tap to fix."
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("Dedband is not watching")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentIntent(fix)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            // Re-posting the same warning must not alert again.
            .setOnlyAlertOnce(true)
            .build()
        // A SecurityException is ignored, so report still logs the note when posting fails.
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
        }
    }

    private fun has(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
    }
}
