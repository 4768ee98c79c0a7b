package com.zenvilix.dedband

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * In-app update prompt — Google Play In-App Updates.
 *
 * Design:
 *  - Uses **IMMEDIATE** updates, and resumes an immediate update that is already in progress.
 *  - Fail-soft: every path is wrapped, errors are logged and swallowed. No Play Core / no Play
 *    Store (a sideload or the emulator) → checks just find nothing and do nothing.
 *  - Respect a decline: after `MAX_CANCELS` declines we stop re-prompting until [rearm] is called.
 */
object AppUpdater {
    private const val TAG = "DedbandUpdate"
    private const val MAX_CANCELS = 3

    /**
     * Request code the activity must pass back so its result reaches onResult.
     */
    const val REQ_IMMEDIATE = 7731

    private var cancels = 0
    private var inFlight = false

    /** Check Play for an update and, if one is available or already in progress, start the
     *  immediate update flow. It no-ops while an update is already in flight, after repeated
     *  declines, or when Play/Play-Core is unavailable. */
    fun check(activity: Activity) {
        // The counters live only in this object, so they reset when the process restarts.
        if (inFlight || cancels >= MAX_CANCELS) return
        try {
            val manager = AppUpdateManagerFactory.create(activity)
            manager.appUpdateInfo
                .addOnSuccessListener { info ->
                val resuming =
                    info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                val available =
                    info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                        info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                if (!resuming && !available) return@addOnSuccessListener
                // The Play query is asynchronous, so the activity may have closed before the
                // answer arrived.
                if (activity.isFinishing || activity.isDestroyed) return@addOnSuccessListener
                // Never throw out of a Play callback.
                try {
                    // Set before starting the flow so a second check during the prompt returns
                    // early instead of launching another.
                    inFlight = true
                    manager.startUpdateFlowForResult(
                        info,
                        AppUpdateType.IMMEDIATE,
                        activity,
                        REQ_IMMEDIATE
                    )
                    Log.i(
                        TAG,
                        "immediate update flow started (resuming=$resuming, store build " +
                            "${info.availableVersionCode()})"
                    )
                } catch (e: Exception) {
                    // Cleared on failure, otherwise every later check would no-op until onResult,
                    // which never comes.
                    inFlight = false
                    Log.w(TAG, "could not start update flow", e)
                }
            }
                .addOnFailureListener { e ->
                    // No Play services / not installed from Play (sideload) — expected, silent.
                    Log.d(TAG, "no Play update service (expected when sideloaded): ${e.message}")
                }
        } catch (e: Exception) {
            // Play Core classes absent or an unexpected error — never crash over an update prompt.
            Log.w(TAG, "update check failed", e)
        }
    }

    /** Handles the result for [REQ_IMMEDIATE]. Counts declines so the prompt stops after
     *  [MAX_CANCELS]; a successful update (RESULT_OK) resets the count. */
    fun onResult(activity: Activity, resultCode: Int) {
        // The flow has ended either way, so checks may run again.
        inFlight = false
        if (resultCode == Activity.RESULT_OK) {
            cancels = 0
            return
        }
        // Any non-OK result counts, so the third non-OK result stops automatic re-offers
        // (MAX_CANCELS 3).
        cancels++
        Log.i(TAG, "update declined or failed (attempt $cancels of $MAX_CANCELS)")
        // Re-offer a moment later while the decline limit hasn't been reached.
        if (cancels < MAX_CANCELS) {
            // The re-check runs 1.2 s later on the main thread; the activity may be gone by then,
            // hence the guard.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!activity.isFinishing && !activity.isDestroyed) check(activity)
            }, 1_200L)
        }
    }

    /** Clear the decline counter so a prior dismissal doesn't suppress further prompts. */
    fun rearm() {
        // Only resets declines; an in-flight flow still blocks check.
        cancels = 0
    }
}
