package com.zenvilix.dedband

import android.os.Looper
import android.view.ViewGroup
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.zenvilix.dedband.data.SignalEvent
import com.zenvilix.dedband.data.SignalLogDbHelper
import com.zenvilix.dedband.databinding.ActivityMainBinding
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does for each test what Android does when the app starts: the manifest's providers run, and
 *  process-wide singletons start fresh. */
object TestHost {
    fun start(): App {
        val app = RuntimeEnvironment.getApplication() as App
        SignalLogDbHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        return app
    }

    /** The activity's views, through the committed binding. */
    fun views(activity: MainActivity): ActivityMainBinding =
        ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

    fun log(): List<SignalEvent> = SignalLogDbHelper.getInstance(RuntimeEnvironment.getApplication()).recent()

    /** Runs the main looper until [done] holds: work that the app hands to its executors. */
    fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
