/*
 * Keeps the signal log as one SQLite table that SignalLogger inserts into and other code reads as
 * SignalEvent rows. Reads go through query, which maps columns by their position in COLUMNS.
 * existingEventKeys and eventKey build second-resolution keys so restored rows can be matched
 * against stored ones. The uploaded flag stays in the table and is never read into events.
 */
package com.zenvilix.dedband.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The signal log in SQLite; one helper per process ([getInstance]). */
class SignalLogDbHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, "signal_log.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // uploaded defaults to 0, so every new insert counts as pending until an upload marks it.
        db.execSQL(
            "CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, " +
                "signal_dbm INTEGER, previous_dbm INTEGER, lat REAL, lon REAL, note TEXT, " +
                "captured_at INTEGER NOT NULL, tech TEXT, carrier TEXT, rsrq INTEGER, tower TEXT, " +
                "ssid TEXT, uploaded INTEGER NOT NULL DEFAULT 0)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Every row, newest first. */
    fun recent(): List<SignalEvent> = query(null, "captured_at DESC, _id DESC")

    /** Rows with a location, oldest first (trips need time order). */
    fun allGeotagged(): List<SignalEvent> =
        query("lat IS NOT NULL AND lon IS NOT NULL", "captured_at ASC, _id ASC")

    /**
     * Duplicate keys collapse in the set. A row captured at 1234567 ms with kind X gives "1234/X".
     */
    fun existingEventKeys(): Set<String> =
        readableDatabase.query(TABLE, arrayOf("captured_at", "kind"), null, null, null, null, null).use { c ->
            buildSet { while (c.moveToNext()) add(eventKey(c.getLong(0), c.getString(1))) }
        }

    /**
     * The block's writes commit together. If the block throws, the transaction is rolled back and
     * the exception propagates.
     */
    fun inTransaction(block: () -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            block()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * insertOrThrow raises SQLException on failure instead of returning -1; the result is the new
     * row id.
     */
    fun insert(
        kind: String, dbm: Int?, previousDbm: Int?, lat: Double?, lon: Double?, note: String?,
        capturedAt: Long, tech: String?, carrier: String?, rsrq: Int?, tower: String?, ssid: String?,
    ): Long = writableDatabase.insertOrThrow(TABLE, null, ContentValues().apply {
        put("kind", kind); put("signal_dbm", dbm); put("previous_dbm", previousDbm)
        put("lat", lat); put("lon", lon); put("note", note); put("captured_at", capturedAt)
        put("tech", tech); put("carrier", carrier); put("rsrq", rsrq); put("tower", tower); put("ssid", ssid)
    })

    private fun query(selection: String?, order: String): List<SignalEvent> =
        readableDatabase.query(TABLE, COLUMNS, selection, null, null, null, order).use { c ->
            buildList { while (c.moveToNext()) add(c.toEvent()) }
        }

    /**
     * Positions must match the order of COLUMNS; a reordering there breaks this mapping.
     */
    private fun Cursor.toEvent() = SignalEvent(
        getString(0), int(1), int(2), double(3), double(4), getString(5), getLong(6),
        getString(7), getString(8), int(9), getString(10), getString(11),
    )

    private fun Cursor.int(i: Int): Int? = if (isNull(i)) null else getInt(i)
    private fun Cursor.double(i: Int): Double? = if (isNull(i)) null else getDouble(i)

    companion object {
        const val TABLE = "signal_log"
        private val COLUMNS = arrayOf(
            "kind", "signal_dbm", "previous_dbm", "lat", "lon", "note", "captured_at",
            "tech", "carrier", "rsrq", "tower", "ssid",
        )
        private var instance: SignalLogDbHelper? = null

        // Synchronized lazy creation, built on the application context so no Activity is held by
        // the process-wide instance.
        @Synchronized
        fun getInstance(context: Context): SignalLogDbHelper =
            instance ?: SignalLogDbHelper(context.applicationContext).also { instance = it }

        /** Whole seconds, so a row and its copy read back from the restore text give one key. */
        fun eventKey(capturedAt: Long, kind: String): String = "${Math.floorDiv(capturedAt, 1000L)}/$kind"
    }
}
