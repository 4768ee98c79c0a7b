package com.zenvilix.dedband.data

/** One logged row of the signal log. [capturedAt] is epoch milliseconds. */
data class SignalEvent(
    val kind: String,
    val signalDbm: Int?,
    val previousDbm: Int?,
    val lat: Double?,
    val lon: Double?,
    val note: String?,
    val capturedAt: Long,
    val tech: String?,
    val carrier: String?,
    val rsrq: Int?,
    val tower: String?,
    val ssid: String?,
)
