package com.zenvilix.dedband.data

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import com.zenvilix.dedband.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Sends this phone's whole log to the server that [HistoryRestore] reads back, one line per event
 * in the format that [HistoryRestore] parses. Rows sent in a successful upload stop counting as
 * pending.
 */
object LogUploader {
    sealed class Result {
        data class Success(val savedAs: String) : Result()
        data class Failure(val message: String) : Result()
    }

    /** Blocking network + database work — call off the main thread. */
    fun upload(context: Context): Result {
        val key = DeviceKey.get(context)
        val db = SignalLogDbHelper.getInstance(context)
        val events = db.recent().asReversed()
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val body = events.joinToString("") { line(it, fmt) + "\n" }
        val savedAs = try {
            val conn = (URL(HistoryRestore.BASE + key + ".txt").openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 60_000
                setRequestProperty("Authorization", "Bearer ${BuildConfig.DEDBAND_UPLOAD_TOKEN}")
                setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode != 200) {
                return Result.Failure("server answered HTTP ${conn.responseCode}").also { conn.disconnect() }
            }
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }.trim()
        } catch (e: Throwable) {
            return Result.Failure("could not reach server: ${e.message}")
        }
        events.lastOrNull()?.let { newest ->
            db.writableDatabase.update(
                SignalLogDbHelper.TABLE, ContentValues().apply { put("uploaded", 1) },
                "uploaded = 0 AND captured_at <= ?", arrayOf(newest.capturedAt.toString()),
            )
        }
        return Result.Success(savedAs)
    }

    /** Rows not yet sent in a successful upload. */
    fun pendingCount(context: Context): Long = DatabaseUtils.queryNumEntries(
        SignalLogDbHelper.getInstance(context).readableDatabase, SignalLogDbHelper.TABLE, "uploaded = 0",
    )

    /** "yyyy-MM-dd HH:mm:ss kind=.. level=.. rsrq=.. tech=.. carrier=.. tower=.. ssid=.. loc=lat,lon note=..",
     *  with "-" for a missing value. */
    internal fun line(e: SignalEvent, fmt: SimpleDateFormat): String {
        val level = when {
            e.signalDbm == null -> "-"
            e.previousDbm != null -> "${e.previousDbm} -> ${e.signalDbm} dBm"
            else -> "${e.signalDbm} dBm"
        }
        val loc = if (e.lat != null && e.lon != null) "${e.lat},${e.lon}" else "-"
        return "${fmt.format(Date(e.capturedAt))} kind=${e.kind} level=$level rsrq=${e.rsrq?.let { "$it dB" } ?: "-"} " +
            "tech=${e.tech ?: "-"} carrier=${e.carrier ?: "-"} tower=${e.tower ?: "-"} ssid=${e.ssid ?: "-"} " +
            "loc=$loc note=${e.note ?: "-"}"
    }
}
