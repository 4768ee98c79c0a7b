package com.zenvilix.dedband.data

import android.telephony.CellSignalStrength
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthTdscdma
import android.telephony.CellSignalStrengthWcdma

/** Stable display name of a reported cellular technology, or "UNKNOWN" if not a cellular
 *  CellSignalStrength. */
fun CellSignalStrength.techName(): String = when (this) {
    is CellSignalStrengthNr -> "NR"
    is CellSignalStrengthLte -> "LTE"
    is CellSignalStrengthWcdma -> "WCDMA"
    is CellSignalStrengthGsm -> "GSM"
    is CellSignalStrengthCdma -> "CDMA"
    is CellSignalStrengthTdscdma -> "TDSCDMA"
    else -> "UNKNOWN"
}

/** Cell quality figure in dB: LTE RSRQ or 5G NR SS-RSRQ, null for other techs.
 *  The underlying fields use Int.MAX_VALUE to signal "unavailable" — this maps that to null. */
fun CellSignalStrength.rsrq(): Int? = when (this) {
    is CellSignalStrengthLte -> rsrq.takeIf { it != Int.MAX_VALUE }
    is CellSignalStrengthNr -> ssRsrq.takeIf { it != Int.MAX_VALUE }
    else -> null
}
