/*
 * Stamps each event with the current wall-clock time and inserts it as one row through the shared
 * helper; insert failures propagate to the caller.
 */
package com.zenvilix.dedband.data

import android.content.Context

/** Stores one event captured now; safe to call from any thread. */
object SignalLogger {
    fun log(
        context: Context, kind: String, dbm: Int?, previousDbm: Int?, lat: Double?, lon: Double?,
        note: String?, tech: String? = null, carrier: String? = null, rsrq: Int? = null,
        tower: String? = null, ssid: String? = null,
    ) {
        SignalLogDbHelper.getInstance(context).insert(
            kind, dbm, previousDbm, lat, lon, note, System.currentTimeMillis(),
            tech, carrier, rsrq, tower, ssid,
        )
    }
}
