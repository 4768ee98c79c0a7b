package com.zenvilix.dedband.data

/**
 * A trip spans from one stop to the next; [path] is that stretch's GPS fixes
 * (inclusive of both endpoints) for a map polyline. The final in-progress
 * trip (still moving, not yet arrived) has null arrival/end coordinates.
 *
 * [gap] is set when the departure stop was closed by a time gap between fixes
 * rather than by moving away from it.
 */
data class Trip(
    val departedAt: Long,
    val fromLat: Double?,
    val fromLon: Double?,
    val arrivedAt: Long?,
    val toLat: Double?,
    val toLon: Double?,
    val path: List<Pair<Double, Double>>,
    val gap: Boolean = false,
)
