/*
 * Defers DedbandService.runNetworkFallback until something runs it. The done flag, cancellation
 * signal, network type and name, request time and log fields are fixed when this runnable is built
 * and passed through unchanged, so the fallback logs the readings captured at that point, while
 * the shared done flag still reflects later changes.
 */
package com.zenvilix.dedband

import android.os.CancellationSignal
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs the network-provider fallback of [DedbandService]'s location request with the captured
 * logging-state values.
 */
class NetworkFallbackRunnable(
    private val done: AtomicBoolean,
    private val cancellationSignal: CancellationSignal,
    private val networkType: String?,
    private val networkName: String?,
    private val fixRequestedAt: Long,
    private val service: DedbandService,
    private val kind: String?,
    private val dbm: Int?,
    private val previousDbm: Int?,
    private val tech: String?,
    private val rsrq: Int?,
    private val tower: String?,
    private val ssid: String?,
    private val extraNote: String?
) : Runnable {
    override fun run() {
        DedbandService.runNetworkFallback(
            done, cancellationSignal,
            networkType, networkName, fixRequestedAt, service,
            kind, dbm, previousDbm, tech, rsrq, tower, ssid, extraNote
        )
    }
}
