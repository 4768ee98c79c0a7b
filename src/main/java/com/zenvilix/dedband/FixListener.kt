/*
 * Ends a location request for DedbandService when a fix arrives or the provider is disabled: each
 * path first unregisters this listener from the service's locationManager and removes the backstop
 * runnable from timerHandler, then passes every captured value to
 * DedbandService.finishLocationRequest. A fix is passed as the location with a null reason, while
 * a disabled provider passes a null location with a reason text. The satellite counts and best
 * C/N0 arrive as Ref holders, so the values finished are whatever was written into them up to that
 * moment.
 */
package com.zenvilix.dedband

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * [LocationListener] for [DedbandService]'s location request: on a fix or when the provider is
 * disabled, it stops updates, cancels the backstop timeout and finishes the log entry.
 */
class FixListener(
    private val service: DedbandService,
    private val backstop: Runnable,
    private val done: AtomicBoolean,
    private val gnssCallback: GnssCallback,
    private val fixRequestedAt: Long,
    private val probeStartCharge: Long?,
    private val kind: String?,
    private val dbm: Int?,
    private val previousDbm: Int?,
    private val tech: String?,
    private val rsrq: Int?,
    private val tower: String?,
    private val ssid: String?,
    private val extraNote: String?,
    private val staleRejected: Ref.IntRef,
    private val staleAgesS: List<Long>,
    private val satsHeard: Ref.IntRef,
    private val gnssStarted: Ref.BooleanRef,
    private val satsUsed: Ref.IntRef,
    private val bestCn0: Ref.FloatRef
) : LocationListener {

    override fun onLocationChanged(location: Location) {
        // Unregistering first stops further fixes from reaching this listener once one has been
        // handled.
        service.locationManager.removeUpdates(this)
        // Removing the backstop keeps the timeout runnable from also firing for this request.
        service.timerHandler.removeCallbacks(backstop)
        DedbandService.finishLocationRequest(
            done, gnssCallback, service, fixRequestedAt, probeStartCharge,
            kind, dbm, previousDbm, tech, rsrq, tower, ssid, extraNote,
            staleRejected, staleAgesS,
            satsHeard, gnssStarted, satsUsed, bestCn0,
            location, null
        )
    }

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {
        // The user turned GPS off mid-fix: log an honest "provider disabled" reason rather
        // than a misleading "no fix".
        service.locationManager.removeUpdates(this)
        service.timerHandler.removeCallbacks(backstop)
        DedbandService.finishLocationRequest(
            done, gnssCallback, service, fixRequestedAt, probeStartCharge,
            kind, dbm, previousDbm, tech, rsrq, tower, ssid, extraNote,
            staleRejected, staleAgesS,
            satsHeard, gnssStarted, satsUsed, bestCn0,
            null, "GPS provider disabled mid-fix"
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
