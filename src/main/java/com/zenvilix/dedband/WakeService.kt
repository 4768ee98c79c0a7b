package com.zenvilix.dedband

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zenvilix.dedband.data.Keepalive
import com.zenvilix.dedband.data.SignalLogger
import com.zenvilix.dedband.data.WatchPrefs

/**
 * Receives FCM wake pushes. Each push schedules the work, records the server
 * wake time and checks the watcher — restarting it when stalled or not running.
 */
class WakeService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Token rotated: resubscribe
        Keepalive.subscribe()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val ctx = applicationContext
        if (!WatchPrefs.isEnabled(ctx)) return
        val locGranted = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val phoneGranted = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.READ_PHONE_STATE,
        ) == PackageManager.PERMISSION_GRANTED
        // Without both permissions a push neither schedules work nor logs anything.
        if (!locGranted || !phoneGranted) {
            return
        }

        // Runs on every accepted push, whatever the watcher's state turns out to be.
        WorkScheduler.schedule(ctx)
        // A server wake push counts as a liveness signal.
        WatchPrefs.setLastServerWakeAt(ctx, System.currentTimeMillis())

        // Priority diagnostics: did FCM deliver the wake at a lower priority
        // than it was sent with?
        val prio = "fcm=${priorityName(message.priority)}/sent=${priorityName(message.originalPriority)}"
        if (DedbandService.isRunning()) {
            val (summary, stalled) = WatcherHealth.check(ctx)
            if (stalled) {
                SignalLogger.log(ctx, "WATCHER_STALLED", null, null, null, null, "wake push: $prio $summary - restarting watcher")
                try {
                    WatcherHealth.restart(ctx)
                } catch (e: Throwable) {
                    SignalLogger.log(ctx, "WATCHER_STALLED", null, null, null, null, "wake push: restart refused: ${e.javaClass.simpleName}")
                }
            } else {
                SignalLogger.log(ctx, "HEARTBEAT", null, null, null, null, "wake push: $prio $summary")
            }
        } else {
            try {
                // A start refused in the background is caught so the push handler never crashes.
                ContextCompat.startForegroundService(ctx, Intent(ctx, DedbandService::class.java))
                // Logged only after the start call returned without throwing.
                SignalLogger.log(ctx, "HEARTBEAT", null, null, null, null, "wake push: watcher restarted $prio")
            } catch (e: Throwable) {
                SignalLogger.log(ctx, "HEARTBEAT", null, null, null, null, "wake push: restart refused: ${e.javaClass.simpleName} $prio")
            }
        }
    }

    private fun priorityName(p: Int): String = when (p) {
        RemoteMessage.PRIORITY_HIGH -> "HIGH"
        RemoteMessage.PRIORITY_NORMAL -> "NORMAL"
        else -> "UNKNOWN($p)"
    }
}
