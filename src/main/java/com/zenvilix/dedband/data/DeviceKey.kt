package com.zenvilix.dedband.data

import android.content.Context
import android.os.Build
import java.security.MessageDigest

/**
 * The key that identifies this phone's log on the server: a hash of the signed-in account
 * followed by the device model, or the model alone when signed out.
 */
object DeviceKey {
    /**
     * Signing in or out changes the key, so the server sees a different log.
     */
    fun get(context: Context): String =
        WatchPrefs.accountEmail(context)?.let { owner(it) + "_" + model() } ?: model()

    /** Device model sanitized for the key. */
    fun model(): String = Build.MODEL.replace(Regex("[^A-Za-z0-9_.-]"), "_")

    /** First 16 hex digits of the SHA-256 of the trimmed, lower-cased email, so the address
     *  itself never appears in the key. */
    fun owner(email: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(email.trim().lowercase().toByteArray())
        // The 32-byte digest gives 64 hex digits; keeping 16 keeps only its first 8 bytes.
        return digest.joinToString("") { byte -> "%02x".format(byte) }.take(16)
    }
}
