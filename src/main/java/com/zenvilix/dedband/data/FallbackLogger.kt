package com.zenvilix.dedband.data

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A single-file, append-only, human-readable log in the app's private files directory
 * (`Context.filesDir`).
 *
 * Format: one line per event, a timestamp, a space, then the message.
 *
 * Synchronized and swallow-on-failure: a logging failure must never be able to crash the
 * thing it is trying to record.
 */
object FallbackLogger {
    private const val TAG = "FallbackLogger"

    private const val FILE_NAME = "fallback_log.txt"

    /** The 'Z' pattern yields an offset without a colon, e.g. -0400. */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

    /**
     * This also serializes use of timeFormat, since SimpleDateFormat is not safe to share across
     * threads.
     */
    @Synchronized
    fun append(context: Context, message: String) {
        // Catches Throwable, not just IOException, so errors such as OutOfMemoryError are
        // swallowed too.
        try {
            val file = File(context.applicationContext.filesDir, FILE_NAME)
            val line = "${timeFormat.format(Date())} $message\n"
            // Opened in append mode on every call, so no handle is held between writes; use closes
            // it even when the write throws.
            FileOutputStream(file, true).use { out ->
                out.write(line.toByteArray())
            }
        } catch (e: Throwable) {
            // Deliberately does not propagate. The fallback log must never be the reason the
            // app dies. We do try to at least leave a trace in logcat.
            Log.e(TAG, "fallback log write itself failed: ${e.message}", e)
        }
    }
}
