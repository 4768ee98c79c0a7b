/*
 * Keeps the watcher's settings and last-known state in one private SharedPreferences file, so the
 * values outlive the process. Each getter reads its key with a fixed default for the case where
 * nothing has been stored yet. Each setter writes one key, or for the anchor two keys, through
 * apply(). Coordinates are stored as raw long bits because SharedPreferences has no double type.
 * The object holds no cached state, so every call goes back to the preferences file.
 */
package com.zenvilix.dedband.data

import android.content.Context

internal object WatchPrefs {
    private const val PREFS_NAME = "watch_prefs"
    private const val KEY_ENABLED = "watching_enabled"
    private const val KEY_LAST_DBM = "last_logged_dbm"
    private const val KEY_ANCHOR_LAT = "parked_anchor_lat"
    private const val KEY_ANCHOR_LON = "parked_anchor_lon"
    private const val KEY_LAST_READING_AT = "last_reading_at"
    private const val KEY_WATCHER_STARTED_AT = "watcher_started_at"
    private const val KEY_LAST_SERVER_WAKE_AT = "last_server_wake_at"
    private const val KEY_ACCOUNT_EMAIL = "account_email"
    private const val KEY_PARKED = "parked"
    /**
     * Int.MIN_VALUE means "never stored", so a stored reading of exactly that value would read
     * back as null.
     */
    private const val NO_VALUE = Int.MIN_VALUE

    /**
     * Defaults to true, so watching counts as enabled until setEnabled(false) has been written.
     */
    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // later read in the same process sees the new value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun lastLoggedDbm(context: Context): Int? {
        val v = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_LAST_DBM, NO_VALUE)
        // Before any write, getInt returns the sentinel and this returns null; after
        // setLastLoggedDbm(-95) it returns -95.
        return if (v == NO_VALUE) null else v
    }

    fun setLastLoggedDbm(context: Context, dbm: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putInt(KEY_LAST_DBM, dbm).apply()
    }

    /**
     * The stored anchor point as (lat, lon), kept as raw double bits.
     * Null when either coordinate has not been stored.
     */
    fun anchorLocation(context: Context): Pair<Double, Double>? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Both keys must be present, so a half-written pair gives null instead of pairing one
        // coordinate with a default 0.
        if (!prefs.contains(KEY_ANCHOR_LAT) || !prefs.contains(KEY_ANCHOR_LON)) return null
        // The 0 defaults cannot be reached after the check above, and fromBits reverses toRawBits
        // exactly, so the stored double comes back bit for bit.
        return Double.fromBits(prefs.getLong(KEY_ANCHOR_LAT, 0)) to
            Double.fromBits(prefs.getLong(KEY_ANCHOR_LON, 0))
    }

    fun setAnchorLocation(context: Context, lat: Double, lon: Double) {
        // Both coordinates go into a single edit, so they are applied together.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putLong(KEY_ANCHOR_LAT, lat.toRawBits())
            .putLong(KEY_ANCHOR_LON, lon.toRawBits())
            .apply()
    }

    // These timestamps default to 0 when they have never been set.
    fun lastReadingAt(context: Context): Long = getLong(context, KEY_LAST_READING_AT)
    fun setLastReadingAt(context: Context, at: Long) = putLong(context, KEY_LAST_READING_AT, at)

    fun watcherStartedAt(context: Context): Long = getLong(context, KEY_WATCHER_STARTED_AT)
    fun setWatcherStartedAt(context: Context, at: Long) =
        putLong(context, KEY_WATCHER_STARTED_AT, at)

    fun lastServerWakeAt(context: Context): Long = getLong(context, KEY_LAST_SERVER_WAKE_AT)
    fun setLastServerWakeAt(context: Context, at: Long) =
        putLong(context, KEY_LAST_SERVER_WAKE_AT, at)

    /**
     * Backs all three timestamp getters and returns 0L for a key that has never been written.
     */
    private fun getLong(context: Context, key: String): Long =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(key, 0L)

    private fun putLong(context: Context, key: String, value: Long) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putLong(key, value).apply()
    }

    /**
     * Null until setAccountEmail has been called.
     */
    fun accountEmail(context: Context): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_ACCOUNT_EMAIL, null)

    fun setAccountEmail(context: Context, email: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_ACCOUNT_EMAIL, email).apply()
    }

    /**
     * Persistent "parked" flag; false until set.
     */
    fun isParked(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_PARKED, false)

    fun setParked(context: Context, parked: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_PARKED, parked).apply()
    }
}
