package com.zenvilix.dedband.data

import com.google.firebase.messaging.FirebaseMessaging

/**
 * The keepalive message topic — one topic, so the app can subscribe as a unit.
 */
object Keepalive {
    const val TOPIC = "keepalive"

    /** Subscribes this install to the keepalive topic. */
    fun subscribe() {
        // The returned Task is not awaited, so a failed subscription goes unreported.
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC)
    }
}
