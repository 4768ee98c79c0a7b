package com.zenvilix.dedband.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Rebuilds this phone's local history from the server. One GET, then lines we already have
 * are matched by [SignalLogDbHelper.eventKey] and skipped.
 */
object HistoryRestore {
    internal val BASE: String get() = System.getProperty("dedband.logServer") ?: "https://api.backend.example/db/logs/"

    /** One line of the server's restore text. */
    private val LINE = Regex(
        """^(\d{4}-\d\d-\d\d \d\d:\d\d:\d\d) kind=(\S+) level=(.*?)(?: rsrq=(.*?))?(?: tech=(.*?))?(?: carrier=(.*?))?(?: tower=(.*?))?(?: ssid=(.*?))? loc=(\S+) note=(.*)$"""
    )

    /** What the restore did to the database. */
    sealed class Result {
        data class Success(val added: Int, val alreadyHad: Int, val withLocation: Int) : Result()
        data class Failure(val message: String) : Result()
    }

    /** Blocking network + database work — call off the main thread. */
    fun restore(context: Context): Result {
        val key = DeviceKey.get(context)
        val text = try {
            // The key holds only letters, digits, '_', '.', '-' and hex, so it goes into the URL
            // unencoded.
            val conn = (URL(BASE + key + "-restore.txt").openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 60_000
            }
            // Any status other than 200, redirects included, ends the restore with no database
            // changes.
            if (conn.responseCode != 200) {
                return Result.Failure("server has no history for $key (HTTP ${conn.responseCode})")
                    .also { conn.disconnect() }
            }
            // The whole body is read into memory before any line is parsed.
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Throwable) {
            return Result.Failure("could not reach server: ${e.message}")
        }

        // The text carries no zone, so times are read in the device's default time zone; eventKey
        // matches depend on that zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val db = SignalLogDbHelper.getInstance(context)
        val existing = db.existingEventKeys()
        var added = 0
        var alreadyHad = 0
        var withLocation = 0
        // One transaction for the whole restore rather than one per line.
        db.inTransaction {
            for (line in text.lineSequence()) {
                // Only trailing whitespace (such as a \r) is dropped before matching.
                val m = LINE.matchEntire(line.trimEnd()) ?: continue
                val ts = try {
                    fmt.parse(m.groupValues[1])?.time
                } catch (e: Throwable) {
                    null
                } ?: continue
                if (SignalLogDbHelper.eventKey(ts, m.groupValues[2]) in existing) {
                    alreadyHad++
                    continue
                }

                // "-74 -> -61 dBm" carries the previous and current level, plain "-70 dBm"
                // only the current one.
                val level = LEVEL.find(m.groupValues[3].trim())
                // "-74 -> -61 dBm" gives previous -74 and current -61; "-70 dBm" gives null and
                // -70; anything else gives null for both.
                val (levelPrev, levelCurrent) = when {
                    level == null -> null to null
                    level.groupValues[2].isNotEmpty() ->
                        level.groupValues[1].toIntOrNull() to level.groupValues[2].toIntOrNull()
                    else -> null to level.groupValues[1].toIntOrNull()
                }

                // "lat,lng", or "-" when the event has no location.
                val loc = m.groupValues[9]
                    .takeIf { it != "-" && it.count { c -> c == ',' } == 1 }
                    ?.split(",")
                // Exactly one comma guarantees two parts; a part that is not a number becomes
                // null.
                val lat = loc?.get(0)?.toDoubleOrNull()
                val lng = loc?.get(1)?.toDoubleOrNull()
                // Counted whenever latitude parses, even if longitude did not.
                if (lat != null) withLocation++

                val note = dashToNull(m.groupValues[10])
                val tech = dashToNull(m.groupValues[5])
                val carrier = dashToNull(m.groupValues[6])
                // " -11 dB" becomes -11; a value without a parsable number is stored as null.
                val rsrq = dashToNull(m.groupValues[4])?.removeSuffix(" dB")?.toIntOrNull()
                db.insert(
                    m.groupValues[2],
                    levelCurrent,
                    levelPrev,
                    lat,
                    lng,
                    note,
                    ts,
                    tech,
                    carrier,
                    rsrq,
                    dashToNull(m.groupValues[7]),
                    dashToNull(m.groupValues[8]),
                )
                added++
            }
        }
        // Lines that fail the pattern or the timestamp parse are counted nowhere.
        return Result.Success(added, alreadyHad, withLocation)
    }

    /** Trimmed value, or null when it is blank or the "-" placeholder. */
    private fun dashToNull(s: String?): String? =
        s?.trim()?.takeIf { it.isNotEmpty() && it != "-" }

    private val LEVEL = Regex("""^(-?\d+)(?: -> (-?\d+))? dBm$""")
}
