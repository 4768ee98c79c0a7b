package com.zenvilix.dedband

import android.location.GnssStatus
import kotlin.jvm.internal.Ref

// Tracks whether GNSS started, plus the most satellites heard/used and the best C/N0 seen during a fix.
class GnssCallback(
    private val gnssStarted: Ref.BooleanRef,
    private val bestCn0: Ref.FloatRef,
    private val satsHeard: Ref.IntRef,
    private val satsUsed: Ref.IntRef
) : GnssStatus.Callback() {
    override fun onStarted() {
        gnssStarted.element = true
    }

    override fun onSatelliteStatusChanged(status: GnssStatus) {
        // Counted per status update; only the peak across updates is kept.
        var used = 0
        for (i in 0 until status.satelliteCount) {
            if (status.usedInFix(i)) {
                used++
            }
            // Best C/N0 over every satellite in every update; it only ever rises.
            bestCn0.element = maxOf(bestCn0.element, status.getCn0DbHz(i))
        }
        // Peak satellite count in any single update, not distinct satellites across the fix.
        satsHeard.element = maxOf(satsHeard.element, status.satelliteCount)
        satsUsed.element = maxOf(satsUsed.element, used)
    }
}
