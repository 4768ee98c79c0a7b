package com.zenvilix.dedband

import android.app.Application
import android.util.Log
import com.zenvilix.dedband.data.FallbackLogger

/**
 * Crash capture.
 *
 * Catches any uncaught exception on any thread, writes the full stack trace to the persistent
 * fallback log ([com.zenvilix.dedband.data.FallbackLogger]), then hands the exception to the
 * previously installed handler so the process still terminates as it would have.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Read the existing handler before installing ours, so delegation reaches the prior
        // handler rather than this one.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The handler runs on the crashing thread, so the log write happens before the process
        // dies.
        Thread.setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler { thread, ex ->
            FallbackLogger.append(
                applicationContext,
                "CRASH on thread ${thread.name}: ${Log.getStackTraceString(ex)}"
            )
            // Delegate so the runtime still shows the crash / kills the process as normal.
            previous?.uncaughtException(thread, ex)
        })
    }
}
