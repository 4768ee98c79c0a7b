package com.zenvilix.dedband.data

import android.location.Location

/**
 * Derives trips from the time-ordered event log. GPS fixes logged before the
 * first MODE_PARKED event carrying an "over Ns" note are clustered into stops;
 * from that event forward, the MODE_PARKED/MODE_MOVING events define the stops.
 */
object TripBuilder {
    // 300 ft.
    internal const val RADIUS_M = 91.44f
    // A stop must last at least this long (with at least MIN_FIXES fixes), OR
    // contain any internal time gap longer than GAP_MS, to be kept.
    private const val MIN_STAY_MS = 2 * 60 * 1000L
    // A time gap longer than this between fixes marks a stop.
    private const val GAP_MS = 30 * 60 * 1000L
    private const val MIN_FIXES = 3

    private val SPAN = Regex("""over (\d+)s""")

    private class Fix(val t: Long, val lat: Double, val lon: Double)
    private class Stop(val lat: Double, val lon: Double, val arrivedAt: Long, var leftAt: Long?, var lastSeen: Long, var gapAfter: Boolean = false)

    fun build(events: List<SignalEvent>): List<Trip> {
        // Fixes strictly before this event are clustered and events at or after it go to
        // modeStops, so each moment is handled by one method only; with no such event, everything
        // is clustered.
        val backfillEnd = events.firstOrNull { it.kind == "MODE_PARKED" && SPAN.containsMatchIn(it.note.orEmpty()) }?.capturedAt
        val keepBefore = backfillEnd ?: Long.MAX_VALUE

        val fixes = events
            .filter { it.isRealFix() }
            .map { Fix(it.capturedAt, it.lat!!, it.lon!!) }
        val stops = clusterStops(fixes.filter { it.t < keepBefore })
        modeStops(events.filter { it.capturedAt >= keepBefore }, stops)

        val trips = mutableListOf<Trip>()
        for (i in stops.indices) {
            val departure = stops[i]
            // An open stop has no departure and is always last, so no trip follows it.
            val departTime = departure.leftAt ?: break
            val arrival = stops.getOrNull(i + 1)
            // With no next stop, the path takes every later fix; this is the in-progress trip.
            val arrivalTime = arrival?.arrivedAt ?: Long.MAX_VALUE
            val path = mutableListOf<Pair<Double, Double>>(departure.lat to departure.lon)
            fixes.filter { it.t in departTime..arrivalTime }.forEach { path += it.lat to it.lon }
            arrival?.let { path += it.lat to it.lon }
            // Skip trips that never leave the departure stop's radius.
            if (arrival != null && path.all { distance(departure.lat, departure.lon, it.first, it.second) <= RADIUS_M }) continue
            // The arrival is clamped to the departure because an "over Ns" backdate can reach
            // before the time the previous stop was left.
            trips += Trip(
                departedAt = departTime,
                fromLat = departure.lat, fromLon = departure.lon,
                arrivedAt = arrival?.let { maxOf(it.arrivedAt, departTime) }, toLat = arrival?.lat, toLon = arrival?.lon,
                path = path,
                gap = departure.gapAfter,
            )
        }
        return trips
    }

    private fun SignalEvent.isRealFix(): Boolean =
        lat != null && lon != null && kind != "MODE_MOVING" && kind != "MODE_PARKED" && !note.orEmpty().contains("gps=skipped")

    private fun distance(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Float =
        FloatArray(1).also { Location.distanceBetween(aLat, aLon, bLat, bLon, it) }[0]

    /** Clusters fixes that stay within [RADIUS_M] of a running center into stops. A single fix outside the cluster is held as pending; the next fix decides whether the cluster is closed. */
    private fun clusterStops(fixes: List<Fix>): MutableList<Stop> {
        val stops = mutableListOf<Stop>()
        var cluster = mutableListOf<Fix>()
        var centerLat = 0.0
        var centerLon = 0.0

        fun start(fix: Fix) { cluster = mutableListOf(fix); centerLat = fix.lat; centerLon = fix.lon }
        fun close(gapAfter: Boolean) {
            if (cluster.isNotEmpty() && (isStop(cluster) || gapAfter)) {
                val last = stops.lastOrNull()
                // A stop reappearing within the radius of the previous one extends it, keeping its
                // first arrival and center.
                if (last != null && distance(last.lat, last.lon, centerLat, centerLon) <= RADIUS_M) {
                    last.leftAt = cluster.last().t
                    last.lastSeen = cluster.last().t
                    last.gapAfter = gapAfter
                } else {
                    stops += Stop(centerLat, centerLon, cluster.first().t, cluster.last().t, cluster.last().t, gapAfter)
                }
            }
            cluster = mutableListOf()
        }

        var pending: Fix? = null
        for (fix in fixes) {
            if (cluster.isEmpty()) { start(fix); continue }
            // The gap is measured from the held outlier when there is one, so a long silence after
            // it still counts.
            val gap = fix.t - (pending?.t ?: cluster.last().t) > GAP_MS
            if (distance(centerLat, centerLon, fix.lat, fix.lon) <= RADIUS_M) {
                cluster += fix; pending = null
                // Running mean: a center of 10.0 and a third fix at 10.3 give 10.0 + 0.3 / 3 =
                // 10.1.
                centerLat += (fix.lat - centerLat) / cluster.size
                centerLon += (fix.lon - centerLon) / cluster.size
                continue
            }
            // A single stray fix is held rather than closing the cluster, so one noisy reading
            // does not split a stop.
            if (pending == null && !gap) { pending = fix; continue }
            close(gapAfter = gap)
            val held = pending
            pending = null
            // Two consecutive outliers: the held one seeds a new cluster, and if the current fix
            // is not near it, that one-fix cluster fails isStop and is dropped.
            if (held != null && !gap) {
                start(held)
                if (distance(centerLat, centerLon, fix.lat, fix.lon) <= RADIUS_M) { cluster += fix; continue }
                close(gapAfter = false)
            }
            start(fix)
        }
        // A trailing cluster becomes an open stop only through isStop; a gap flag plays no part
        // here.
        if (cluster.isNotEmpty() && isStop(cluster)) {
            val last = stops.lastOrNull()
            if (last != null && distance(last.lat, last.lon, centerLat, centerLon) <= RADIUS_M) {
                last.leftAt = null; last.lastSeen = cluster.last().t
            } else {
                stops += Stop(centerLat, centerLon, cluster.first().t, null, cluster.last().t)
            }
        }
        return stops
    }

    private fun isStop(cluster: List<Fix>): Boolean =
        (cluster.size >= MIN_FIXES && cluster.last().t - cluster.first().t >= MIN_STAY_MS) ||
            cluster.zipWithNext().any { it.second.t - it.first.t > GAP_MS }

    /** Folds MODE_PARKED/MODE_MOVING events into the stops. A parked event near a still-open last stop extends it; otherwise the open stop is closed at its last sighting and a new stop opens, backdated by the "over Ns" span. A moving event closes the open last stop. */
    private fun modeStops(events: List<SignalEvent>, stops: MutableList<Stop>) {
        for (event in events) {
            val lat = event.lat ?: continue; val lon = event.lon ?: continue
            when (event.kind) {
                "MODE_PARKED" -> {
                    // "over 90s" gives 90000 ms; without the note the stop starts at the event
                    // time.
                    val durationMs = SPAN.find(event.note.orEmpty())?.groupValues?.get(1)?.toLongOrNull()?.times(1000L) ?: 0L
                    val arrivedAt = event.capturedAt - durationMs
                    val last = stops.lastOrNull()
                    if (last != null && last.leftAt == null && distance(last.lat, last.lon, lat, lon) <= RADIUS_M) {
                        last.lastSeen = event.capturedAt
                    } else {
                        // The open stop is closed at its last sighting, not at this event's time.
                        if (last != null && last.leftAt == null) last.leftAt = last.lastSeen
                        stops += Stop(lat, lon, arrivedAt, null, event.capturedAt)
                    }
                }
                "MODE_MOVING" -> stops.lastOrNull()?.let { if (it.leftAt == null) it.leftAt = event.capturedAt }
            }
        }
    }
}
