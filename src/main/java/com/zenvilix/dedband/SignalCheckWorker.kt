package com.zenvilix.dedband

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zenvilix.dedband.data.Keepalive
import com.zenvilix.dedband.data.SignalLogger
import com.zenvilix.dedband.data.WatchPrefs
import com.zenvilix.dedband.data.rsrq
import com.zenvilix.dedband.data.techName
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.math.abs

/**
 * Heartbeat worker. On every run:
 *
 *  - Top up the topic subscription and verify the watcher service is alive —
 *    restart it if it is not running, or if it is running but stalled.
 *  - If the watcher could not be restarted and the phone is not on wifi, take
 *    one signal reading and log it with a location fix only when it moved at
 *    least SIGNAL_DELTA_THRESHOLD_DBM from the last logged value; otherwise a
 *    plain HEARTBEAT is logged.
 */
class SignalCheckWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        Keepalive.subscribe()
        // Subscribing runs before the enabled check, so the topic is topped up even while watching
        // is disabled.
        if (!WatchPrefs.isEnabled(ctx)) return Result.success()

        val locationGranted = ActivityCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val phoneStateGranted = ActivityCompat.checkSelfPermission(
            ctx, Manifest.permission.READ_PHONE_STATE,
        ) == PackageManager.PERMISSION_GRANTED
        // A missing permission ends the run with success and no log, so WorkManager does not retry
        // it.
        if (!locationGranted || !phoneStateGranted) {
            return Result.success()
        }

        if (DedbandService.isRunning()) {
            // Health-check the watcher's OUTPUT (last reading age), not just
            // process-alive — a process-alive-but-stalled watcher otherwise
            // survives every keeper tick forever, leaving logging silently dead.
            val (summary, stalled) = WatcherHealth.check(ctx)
            if (stalled) {
                SignalLogger.log(ctx, "WATCHER_STALLED", null, null, null, null, "$summary - restarting watcher")
                try {
                    WatcherHealth.restart(ctx)
                } catch (e: Throwable) {
                    // Background foreground-service-start can be refused on
                    // Android 12+; a failure here must not crash the worker.
                    SignalLogger.log(ctx, "WATCHER_STALLED", null, null, null, null, "restart refused: ${e.javaClass.simpleName}")
                }
            } else {
                SignalLogger.log(ctx, "HEARTBEAT", null, null, null, null, summary)
            }
            return Result.success()
        }
        val restarted = try {
            ContextCompat.startForegroundService(ctx, Intent(ctx, DedbandService::class.java))
            true
        } catch (e: Throwable) {
            // Background foreground-service-start can be refused on Android 12+.
            // Caught so the signal check below still runs.
            SignalLogger.log(ctx, "HEARTBEAT", null, null, null, null, "watcher restart refused: ${e.javaClass.simpleName}")
            false
        }
        // A watcher that starts takes over readings, so the one-off signal check runs only when
        // the start was refused.
        if (restarted) {
            SignalLogger.log(ctx, "HEARTBEAT", null, null, null, null, "watcher restarted by keeper")
            return Result.success()
        }

        if (isOnWifi(ctx)) {
            SignalLogger.log(ctx, "HEARTBEAT", null, null, null, null, "on wifi")
            return Result.success()
        }

        val tm = ctx.getSystemService(TelephonyManager::class.java)
        // Only the first strength entry is read. An empty list or a null manager ends in a plain
        // "no signal reading" heartbeat.
        val strength = tm?.signalStrength?.cellSignalStrengths?.firstOrNull()
        if (tm == null || strength == null) {
            SignalLogger.log(ctx, "HEARTBEAT", null, null, null, null, "no signal reading")
            return Result.success()
        }
        val dbm = strength.dbm
        val tech = strength.techName()
        val cellRsrq = strength.rsrq()
        // A blank operator name is logged as null rather than as an empty string.
        val operator = tm.networkOperatorName?.takeUnless { it.isBlank() }

        val lastDbm = WatchPrefs.lastLoggedDbm(ctx)
        // The threshold is strict. With last -95 and now -101, the gap is 6, so only a HEARTBEAT
        // is logged. At -103 the gap is 8 and a full SIGNAL_DROP log is written.
        val event = signalEvent(dbm, lastDbm)
        if (event == null) {
            SignalLogger.log(ctx, "HEARTBEAT", dbm, lastDbm, null, null, null, tech, operator, cellRsrq)
            return Result.success()
        }
        // Saved before the location wait, so the new baseline holds even if the fix times out or
        // the worker is cancelled during the wait. The next delta is measured from this reading.
        WatchPrefs.setLastLoggedDbm(ctx, dbm)

        // On timeout the suspended call is cancelled, which removes the GPS listener through
        // invokeOnCancellation. A null result is logged as "no location fix".
        val location = withTimeoutOrNull(LOCATION_TIMEOUT_MS) { getLocationOnce(ctx) }
        SignalLogger.log(
            ctx, event, dbm, lastDbm,
            location?.latitude, location?.longitude,
            if (location == null) "no location fix" else null,
            tech, operator, cellRsrq,
        )
        return Result.success()
    }

    /** True if the active network uses wifi. */
    private fun isOnWifi(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Single GPS fix via requestSingleUpdate, or null when unavailable. The
     * listener is removed on a fix, on provider loss and on cancellation.
     */
    @SuppressLint("MissingPermission")
    private suspend fun getLocationOnce(ctx: Context): Location? {
        // Checked again here because @SuppressLint silences the lint check, not the runtime
        // requirement.
        val granted = ActivityCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) return null
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
        // With GPS off this returns at once instead of waiting out the 20-second timeout.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return null
        return suspendCancellableCoroutine { cont ->
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    lm.removeUpdates(this)
                    // The isActive guard stops a second callback from resuming the continuation
                    // twice.
                    if (cont.isActive) cont.resume(location)
                }
                override fun onProviderDisabled(provider: String) {
                    lm.removeUpdates(this)
                    if (cont.isActive) cont.resume(null)
                }
                override fun onProviderEnabled(provider: String) {}
                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
            }
            try {
                // Callbacks arrive on the main looper, because the worker thread has no looper of
                // its own.
                lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, Looper.getMainLooper())
            } catch (_: SecurityException) {
                if (cont.isActive) cont.resume(null)
                // Returns before the cancellation handler is registered, since no listener was
                // ever added.
                return@suspendCancellableCoroutine
            }
            cont.invokeOnCancellation { lm.removeUpdates(listener) }
        }
    }

    companion object {
        // Upper bound on waiting for a GPS fix.
        private const val LOCATION_TIMEOUT_MS = 20_000L
        // Minimum change from the last logged dBm that gets a full signal log.
        private const val SIGNAL_DELTA_THRESHOLD_DBM = 8

        /** The event a reading logs against the last logged level: SIGNAL_BASELINE for the first,
         *  SIGNAL_DROP or SIGNAL_RECOVER for a change of at least the threshold, null below it.
         *  The watcher service applies the same rule. */
        internal fun signalEvent(dbm: Int, lastDbm: Int?): String? = when {
            lastDbm == null -> "SIGNAL_BASELINE"
            abs(dbm - lastDbm) < SIGNAL_DELTA_THRESHOLD_DBM -> null
            dbm < lastDbm -> "SIGNAL_DROP"
            else -> "SIGNAL_RECOVER"
        }
    }
}
