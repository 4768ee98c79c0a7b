/*
 * Runs as a location-type foreground service that listens for cell signal-strength updates and
 * stamps the time of every reading. It logs a row, with a location attached, whenever
 * SignalCheckWorker.signalEvent names the change. Location is resolved in this order: the parked
 * anchor, a fresh last-known GPS or network fix, a one-shot network fix when GPS is off, and
 * finally a live GPS request with a timeout backstop. A shared AtomicBoolean makes the first path
 * to finish the only one that logs. Every fix also feeds updateParking, which moves between moving
 * and parked modes using the WatchPrefs anchor and the in-memory anchorSince timer.
 */
package com.zenvilix.dedband

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityWcdma
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import com.zenvilix.dedband.data.SignalLogger
import com.zenvilix.dedband.data.TripBuilder
import com.zenvilix.dedband.data.WatchPrefs
import com.zenvilix.dedband.data.rsrq
import com.zenvilix.dedband.data.techName
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * The watcher: a foreground service that listens to the cell signal, records every reading as the
 * last one, and logs each change that [SignalCheckWorker.signalEvent] counts with a location fix.
 * While parked it logs at the stored anchor instead of probing GPS.
 */
class DedbandService : Service() {
    /**
     * Assigned in onCreate. The companion functions read it through their service argument, so
     * they must not run before onCreate.
     */
    lateinit var locationManager: LocationManager
    /**
     * Main-looper handler that carries the posted network fallback, the GPS backstop and GNSS
     * status callbacks; onDestroy clears every pending message on it.
     */
    val timerHandler = Handler(Looper.getMainLooper())
    private lateinit var telephonyManager: TelephonyManager
    /**
     * Only one of these two is set, depending on the SDK level; each is kept so onDestroy can
     * unregister it.
     */
    private var telephonyCallback: TelephonyCallback? = null
    private var phoneStateListener: PhoneStateListener? = null
    /** When the current anchor was first seen in this run (elapsed realtime), for the parked timer. */
    private var anchorSince: Long? = null
    /** Watches for leaving the anchor while parked, when no GPS probe runs. */
    private val parkedWatch = LocationListener { updateParking(it) }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so isRunning reports true while the rest of startup runs.
        running = true
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        // The location foreground type comes before any listener is registered, so later location
        // requests run under a foreground service.
        startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        WatchPrefs.setWatcherStartedAt(this, System.currentTimeMillis())
        SignalLogger.log(this, "SERVICE_STARTED", null, null, null, null, null)
        PermissionGuard.report(this, "watcher start")
        try {
            // From API 31 the callback is delivered on mainExecutor; below that the deprecated
            // listener is used. Both end in onReading.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val callback = object : TelephonyCallback(), TelephonyCallback.SignalStrengthsListener {
                    override fun onSignalStrengthsChanged(signalStrength: SignalStrength) = onReading(signalStrength)
                }
                telephonyManager.registerTelephonyCallback(mainExecutor, callback)
                telephonyCallback = callback
            } else {
                @Suppress("DEPRECATION")
                val listener = object : PhoneStateListener() {
                    @Deprecated("Deprecated in Java")
                    override fun onSignalStrengthsChanged(signalStrength: SignalStrength) = onReading(signalStrength)
                }
                @Suppress("DEPRECATION")
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
                phoneStateListener = listener
            }
        } catch (_: SecurityException) {
            // Reported by PermissionGuard above.
        }
        // The parked flag survives restarts, but the parked listener does not, so it is re-armed
        // here; anchorSince stays null until the next fix arrives.
        if (WatchPrefs.isParked(this)) watchParked(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification text depends on whether background location is granted, so this action
        // re-posts it after a permission change.
        if (intent?.action == ACTION_REFRESH_NOTIFICATION) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification())
        }
        // START_STICKY lets the system recreate the service after a kill; the intent may then be
        // null, hence the safe call above.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared first so isRunning turns false before teardown.
        running = false
        telephonyCallback?.let { telephonyManager.unregisterTelephonyCallback(it) }
        @Suppress("DEPRECATION")
        phoneStateListener?.let { telephonyManager.listen(it, PhoneStateListener.LISTEN_NONE) }
        // Drops any pending GPS backstop or posted network fallback, so none of them fires after
        // the service stops.
        timerHandler.removeCallbacksAndMessages(null)
        watchParked(false)
        SignalLogger.log(this, "SERVICE_STOPPED", null, null, null, null, null)
        super.onDestroy()
    }

    private fun notification(): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created lazily on the first notification; IMPORTANCE_LOW keeps it silent.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Dedband watcher", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // Chosen each time the notification is built, so a refresh picks up a permission change.
        val text = if (WatcherHealth.backgroundLocationGranted(this)) "Watching the cell signal"
            else "Watching the cell signal; location only while the app is open"
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Dedband is watching")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun onReading(signalStrength: SignalStrength) {
        // Only the first CellSignalStrength is used. A reading with none is dropped entirely and
        // does not even update the last-reading time.
        val cell = signalStrength.cellSignalStrengths.firstOrNull() ?: return
        val dbm = cell.dbm
        // Stored for every reading, before the event check, so health code can see that readings
        // arrive even when nothing is logged.
        WatchPrefs.setLastReadingAt(this, System.currentTimeMillis())
        val last = WatchPrefs.lastLoggedDbm(this)
        // A null result means the change does not count, and nothing is logged.
        val kind = SignalCheckWorker.signalEvent(dbm, last) ?: return
        // The new baseline is saved before the location request starts, so later readings compare
        // against it while the fix is still pending.
        WatchPrefs.setLastLoggedDbm(this, dbm)
        requestLocationAndLog(kind, dbm, last, cell.techName(), cell.rsrq(), servingCell(), wifiSsid())
    }

    @SuppressLint("MissingPermission")
    private fun requestLocationAndLog(
        kind: String, dbm: Int, previousDbm: Int?, tech: String, rsrq: Int?, tower: String?, ssid: String?,
    ) {
        val anchor = WatchPrefs.anchorLocation(this)
        // While parked the event is logged at the stored anchor and updateParking is not called,
        // so only parkedWatch can end parking.
        if (WatchPrefs.isParked(this) && anchor != null) {
            SignalLogger.log(this, kind, dbm, previousDbm, anchor.first, anchor.second, "parked gps=skipped",
                tech, carrier(), rsrq, tower, ssid)
            return
        }
        // Wall-clock time, compared against Location.time for fix age and for the logged wait.
        val now = System.currentTimeMillis()
        // Shared by the backstop, the fix listener, the network fallback and the SecurityException
        // path; whichever sets it first does the single log.
        val done = AtomicBoolean(false)
        // Counts providers whose last-known fix was too old; their ages go into the staleAges
        // note.
        val staleRejected = Ref.IntRef()
        val staleAgesS = mutableListOf<Long>()
        try {
            // GPS is checked before network, and the first fresh fix wins.
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                // A provider with no last-known fix is skipped and not counted as stale.
                val known = locationManager.getLastKnownLocation(provider) ?: continue
                val ageS = (now - known.time) / 1000
                // ageS is whole seconds, rounded down. A fix 30.9 s old gives ageS=30, and 30000 ≤
                // 30000, so it is accepted. A 45 s GPS fix is rejected (stale=1), and a 10 s
                // network fix after it is then used.
                if (ageS * 1000 <= MAX_FIX_AGE_MS) {
                    SignalLogger.log(this, kind, dbm, previousDbm, known.latitude, known.longitude,
                        fixNote(known, now) + " last-known", tech, carrier(), rsrq, tower, ssid)
                    updateParking(known)
                    return
                }
                staleRejected.element++
                staleAgesS += ageS
            }
            // The "stale=N" prefix travels into whichever path finally logs.
            val extraNote = if (staleRejected.element > 0) "stale=${staleRejected.element}" else null
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // With GPS disabled, the network fallback is posted to the handler with the
                // request's state and runs later on the main thread.
                timerHandler.post(NetworkFallbackRunnable(
                    done, CancellationSignal(), networkType(), carrier(), now, this,
                    kind, dbm, previousDbm, tech, rsrq, tower, ssid, extraNote,
                ))
                return
            }
            // Holders passed to GnssCallback; finishLocationRequest later reads them for the gnss,
            // sats and cn0 note.
            val gnssStarted = Ref.BooleanRef()
            val bestCn0 = Ref.FloatRef()
            val satsHeard = Ref.IntRef()
            val satsUsed = Ref.IntRef()
            val gnssCallback = GnssCallback(gnssStarted, bestCn0, satsHeard, satsUsed)
            locationManager.registerGnssStatusCallback(gnssCallback, timerHandler)
            // Charge at the start of the probe, used for the drain figure; it is null where the
            // device does not report it.
            val charge = batteryCharge()
            // lateinit breaks the cycle: the backstop refers to the listener, and the listener is
            // built with the backstop.
            lateinit var listener: FixListener
            // Fires after GPS_TIMEOUT_MS. If the listener already finished, removeUpdates still
            // runs, but finishLocationRequest returns early without logging.
            val backstop = Runnable {
                locationManager.removeUpdates(listener)
                finishLocationRequest(
                    done, gnssCallback, this, now, charge, kind, dbm, previousDbm, tech, rsrq, tower, ssid,
                    extraNote, staleRejected, staleAgesS, satsHeard, gnssStarted, satsUsed, bestCn0,
                    null, "no GPS fix within ${GPS_TIMEOUT_MS / 1000}s",
                )
            }
            listener = FixListener(
                this, backstop, done, gnssCallback, now, charge, kind, dbm, previousDbm, tech, rsrq, tower,
                ssid, extraNote, staleRejected, staleAgesS, satsHeard, gnssStarted, satsUsed, bestCn0,
            )
            // The timeout is armed before updates are requested, so every request ends within 60
            // s.
            timerHandler.postDelayed(backstop, GPS_TIMEOUT_MS)
            // Asks for a GPS fix every 1000 ms with no minimum distance, delivered on the main
            // looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // Logs without a location, but only if no other path has already logged this event.
            if (done.compareAndSet(false, true)) {
                SignalLogger.log(this, kind, dbm, previousDbm, null, null, "no location fix: ${e.javaClass.simpleName}",
                    tech, carrier(), rsrq, tower, ssid)
            }
        }
    }

    /** Parks after a stay of [PARK_AFTER_MS] within the trip radius of the anchor; leaving it moves
     *  the anchor and, if parked, logs MODE_MOVING. */
    private fun updateParking(fix: Location) {
        // Elapsed realtime keeps the parking timer steady across wall-clock changes; anchorSince
        // uses the same clock.
        val now = SystemClock.elapsedRealtime()
        val anchor = WatchPrefs.anchorLocation(this)
        val distance = FloatArray(1)
        // Runs only when there is an anchor. Otherwise the null check below decides and
        // distance[0] is never read.
        anchor?.let { Location.distanceBetween(it.first, it.second, fix.latitude, fix.longitude, distance) }
        // With no anchor or a fix beyond the radius, the anchor moves to this fix and the timer
        // restarts, so the anchor follows the device one radius hop at a time.
        if (anchor == null || distance[0] > TripBuilder.RADIUS_M) {
            if (WatchPrefs.isParked(this)) {
                WatchPrefs.setParked(this, false)
                watchParked(false)
                SignalLogger.log(this, "MODE_MOVING", null, null, fix.latitude, fix.longitude, null)
            }
            WatchPrefs.setAnchorLocation(this, fix.latitude, fix.longitude)
            anchorSince = now
            return
        }
        // An anchor kept from an earlier run starts its timer at the first fix inside it, so a
        // restart needs a full PARK_AFTER_MS again.
        val since = anchorSince ?: now.also { anchorSince = it }
        // Parking is checked only when a fix arrives. Fixes at 0 and 4 minutes do not park; one at
        // 5 minutes gives 300000 ≥ PARK_AFTER_MS and logs "over 300s".
        if (!WatchPrefs.isParked(this) && now - since >= PARK_AFTER_MS) {
            WatchPrefs.setParked(this, true)
            watchParked(true)
            SignalLogger.log(this, "MODE_PARKED", null, null, anchor.first, anchor.second, "over ${(now - since) / 1000}s")
        }
    }

    @SuppressLint("MissingPermission")
    private fun watchParked(on: Boolean) {
        // Always removed first, so repeated calls never stack listeners, and "off" only needs this
        // line.
        locationManager.removeUpdates(parkedWatch)
        if (!on) return
        try {
            // Network updates come at most once a minute and only after a move of at least
            // RADIUS_M; each one goes to updateParking, which ends parking when the fix lies
            // beyond the radius.
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 60_000L, TripBuilder.RADIUS_M, parkedWatch, Looper.getMainLooper()
            )
        } catch (_: SecurityException) {
        } catch (_: IllegalArgumentException) {
            // No network provider on this device.
        }
    }

    /**
     * A blank operator name is reported as null.
     */
    private fun carrier(): String? = telephonyManager.networkOperatorName?.takeUnless { it.isBlank() }

    private fun networkType(): String {
        val cm = getSystemService(ConnectivityManager::class.java)
        // With no active network or no capabilities the answer is "none"; any network without a
        // Wi-Fi transport is reported as "cellular".
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        return if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) "wifi" else "cellular"
    }

    @SuppressLint("MissingPermission")
    private fun servingCell(): String? = try {
        // Uses the first registered cell. Mobile country and network codes are joined without a
        // separator, and any identity type other than the four below gives null.
        when (val id = telephonyManager.allCellInfo?.firstOrNull { it.isRegistered }?.cellIdentity) {
            is CellIdentityLte -> "LTE ${id.mccString}${id.mncString} tac=${id.tac} ci=${id.ci} pci=${id.pci}"
            is CellIdentityNr -> "NR ${id.mccString}${id.mncString} tac=${id.tac} nci=${id.nci} pci=${id.pci}"
            is CellIdentityWcdma -> "WCDMA ${id.mccString}${id.mncString} lac=${id.lac} cid=${id.cid}"
            is CellIdentityGsm -> "GSM ${id.mccString}${id.mncString} lac=${id.lac} cid=${id.cid}"
            else -> null
        }
    } catch (_: SecurityException) {
        // Without phone or location permission the tower is simply left out.
        null
    }

    private fun wifiSsid(): String? {
        @Suppress("DEPRECATION")
        val ssid = applicationContext.getSystemService(WifiManager::class.java)?.connectionInfo?.ssid?.trim('"')
        // Blank values and WifiManager.UNKNOWN_SSID, which is what is returned without permission
        // or without a connection, become null.
        return ssid?.takeUnless { it.isBlank() || it == WifiManager.UNKNOWN_SSID }
    }

    /** Battery charge counter in µAh, or null where the device doesn't report it. */
    private fun batteryCharge(): Long? = getSystemService(BatteryManager::class.java)
        ?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
        ?.takeIf { it > 0 }

    companion object {
        const val ACTION_REFRESH_NOTIFICATION = "com.zenvilix.dedband.REFRESH_NOTIFICATION"
        private const val CHANNEL_ID = "dedband_watch"
        private const val NOTIFICATION_ID = 1
        /**
         * Limit on how long the live GPS probe waits before the backstop logs without a fix.
         */
        private const val GPS_TIMEOUT_MS = 60_000L
        /** A last-known fix older than this is rejected. */
        private const val MAX_FIX_AGE_MS = 30_000L
        /**
         * Time spent within the radius of the anchor before parked mode starts.
         */
        private const val PARK_AFTER_MS = 5 * 60_000L

        /**
         * Volatile because isRunning may be read from threads other than the main one.
         */
        @Volatile
        private var running = false

        fun isRunning(): Boolean = running

        /**
         * Accuracy is rounded to whole metres using the US locale, so the note format does not
         * vary; 12.6 m becomes "acc=13m". Age is in whole seconds.
         */
        private fun fixNote(location: Location, now: Long): String =
            "fix=${location.provider} acc=${"%.0f".format(Locale.US, location.accuracy)}m " +
                "age=${(now - location.time) / 1000}s"

        /** Ends one location request, once ([done]): unregisters the GNSS callback and logs the event
         *  with the fix and its figures, or with [reason] when there is none. */
        fun finishLocationRequest(
            done: AtomicBoolean, gnssCallback: GnssCallback, service: DedbandService, fixRequestedAt: Long,
            probeStartCharge: Long?, kind: String?, dbm: Int?, previousDbm: Int?, tech: String?, rsrq: Int?,
            tower: String?, ssid: String?, extraNote: String?, staleRejected: Ref.IntRef, staleAgesS: List<Long>,
            satsHeard: Ref.IntRef, gnssStarted: Ref.BooleanRef, satsUsed: Ref.IntRef, bestCn0: Ref.FloatRef,
            location: Location?, reason: String?,
        ) {
            // The first caller wins. Later callers return without touching the GNSS callback,
            // which the winner has already unregistered.
            if (!done.compareAndSet(false, true)) return
            service.locationManager.unregisterGnssStatusCallback(gnssCallback)
            val now = System.currentTimeMillis()
            // Null pieces are dropped before the spaces are joined. staleAges appears only when
            // something was rejected, and drain only when both charge readings exist: a start of
            // 3000000 and an end of 2998500 give "drain=1500uAh".
            val note = listOfNotNull(
                extraNote,
                if (location != null) fixNote(location, now) else "no location fix: $reason",
                "wait=${(now - fixRequestedAt) / 1000}s",
                "gnss=${if (gnssStarted.element) "on" else "off"} sats=${satsUsed.element}/${satsHeard.element} " +
                    "cn0=${"%.0f".format(Locale.US, bestCn0.element)}",
                staleAgesS.takeIf { staleRejected.element > 0 }?.joinToString(",", "staleAges=", "s"),
                probeStartCharge?.let { start -> service.batteryCharge()?.let { "drain=${start - it}uAh" } },
            ).joinToString(" ")
            // A null kind is logged as LOCATION.
            SignalLogger.log(
                service, kind ?: "LOCATION", dbm, previousDbm, location?.latitude, location?.longitude, note,
                tech, service.carrier(), rsrq, tower, ssid,
            )
            // Parking runs after the event row, so any MODE_PARKED or MODE_MOVING row comes after
            // it.
            if (location != null) service.updateParking(location)
        }

        /** Asks the network provider for one fix (GPS is off) and logs the event with it, or with
         *  the reason there is none, unless another path of the request finished first. */
        @SuppressLint("MissingPermission")
        fun runNetworkFallback(
            done: AtomicBoolean, cancellationSignal: CancellationSignal, networkType: String?,
            networkName: String?, fixRequestedAt: Long, service: DedbandService, kind: String?, dbm: Int?,
            previousDbm: Int?, tech: String?, rsrq: Int?, tower: String?, ssid: String?, extraNote: String?,
        ) {
            // Same once-only guard as finishLocationRequest, but the note has no GNSS or battery
            // figures; it adds the network type, and the carrier passed in at post time is used.
            fun finish(location: Location?, reason: String?) {
                if (!done.compareAndSet(false, true)) return
                val now = System.currentTimeMillis()
                val note = listOfNotNull(
                    extraNote,
                    if (location != null) fixNote(location, now) else "no location fix: $reason",
                    "wait=${(now - fixRequestedAt) / 1000}s net=$networkType",
                ).joinToString(" ")
                SignalLogger.log(
                    service, kind ?: "LOCATION", dbm, previousDbm, location?.latitude, location?.longitude, note,
                    tech, networkName, rsrq, tower, ssid,
                )
            }
            try {
                // A one-shot request whose callback may receive null; in that case the reason text
                // is logged instead.
                service.locationManager.getCurrentLocation(
                    LocationManager.NETWORK_PROVIDER, cancellationSignal, service.mainExecutor
                ) { finish(it, "GPS off, network gave none") }
            } catch (e: SecurityException) {
                finish(null, "GPS off, network refused: ${e.javaClass.simpleName}")
            } catch (e: IllegalArgumentException) {
                // Thrown when the device has no network provider.
                finish(null, "GPS off, no network provider")
            }
        }
    }
}
