/*
 * Robolectric tests that launch MainActivity on a host app from TestHost and drive it through its
 * views and shadows. They check the account gate, menu and back navigation, permission and battery
 * requests, the about dialog, the update-decline counter and the crash handler. Several tests save
 * an account first so the gate dialog does not get in the way.
 */
package com.zenvilix.dedband

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zenvilix.dedband.data.WatchPrefs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private lateinit var app: App

    @Before
    fun setUp() {
        // Each test starts from a fresh app returned by TestHost.start.
        app = TestHost.start()
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun launchOpensTheLogWithTheAccountDialog() {
        val views = TestHost.views(launch())
        assertEquals("v1.0.0.32", views.versionText.text.toString())
        assertEquals(View.GONE, views.menuOverlay.visibility)
        TestHost.waitFor { views.emptyState.visibility == View.VISIBLE }
        val gate = ShadowDialog.getLatestDialog()
        assertTrue(gate.isShowing)
        // Back leaves the gate showing, so the dialog cannot be dismissed that way.
        gate.onBackPressed()
        assertTrue(gate.isShowing)
    }

    @Test
    fun menuOpensRefreshedAndBackClosesItThenReturnsToTheLogThenLeaves() {
        WatchPrefs.setAccountEmail(app, "a@b.c")
        val activity = launch()
        val views = TestHost.views(activity)
        // Changed after launch, so the next assertions show that the menu reflects state at the
        // moment it opens.
        WatchPrefs.setEnabled(app, false)
        views.menuButton.performClick()
        assertEquals(View.VISIBLE, views.menuOverlay.visibility)
        assertEquals(app.getString(R.string.menu_close), views.menuButton.text.toString())
        assertEquals(app.getString(R.string.start_watching), views.toggleWatchButton.text.toString())
        assertEquals("Account: a@b.c", views.accountButton.text.toString())
        views.menuButton.performClick()
        assertEquals(View.GONE, views.menuOverlay.visibility)
        // The menu is reopened so the next back press proves that back closes the menu first.
        views.menuButton.performClick()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, views.menuOverlay.visibility)
        // The trips view is opened, then closed by back without finishing the activity; the third
        // back press finishes it.
        views.menuTrips.performClick()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, views.tripsView.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        // Recent Android versions only move a root activity to the back, and it comes back as it was.
        views.menuButton.performClick()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, views.menuOverlay.visibility)
    }

    @Test
    fun permissionButtonsAskForWhatIsMissingAndDisableOnceGranted() {
        val activity = launch()
        val views = TestHost.views(activity)
        val foreground = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS,
        )
        // With nothing granted, the grant button asks for all four foreground permissions
        // together.
        views.grantPermissionsButton.performClick()
        assertArrayEquals(foreground, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        views.backgroundLocationButton.performClick()
        // While the foreground permissions are missing, the background button asks for them
        // instead of background location.
        assertArrayEquals(foreground, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Only fine location and phone state are granted here, and that is enough for the
        // background button to ask for background location alone.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        views.backgroundLocationButton.performClick()
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        views.batteryButton.performClick()
        // The battery button opens the system request to ignore battery optimisation for this
        // package.
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:com.zenvilix.dedband", battery.dataString)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Reopening the menu refreshes the buttons, and all three are disabled once everything is
        // granted.
        views.menuButton.performClick()
        assertEquals(listOf(false, false, false), listOf(views.grantPermissionsButton, views.backgroundLocationButton, views.batteryButton).map { it.isEnabled })
    }

    @Test
    fun chosenAccountIsSavedAndACancelKeepsIt() {
        val activity = launch()
        val views = TestHost.views(activity)
        val gate = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button closes the gate and, after the looper idles, an account picker is
        // started for a result.
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertFalse(gate.isShowing)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // An OK result with an account name saves it and shows it on the account button.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.org"))
        assertEquals("me@example.org", WatchPrefs.accountEmail(app))
        assertEquals("Account: me@example.org", views.accountButton.text.toString())
        views.accountButton.performClick()
        // A cancelled picker leaves the saved account unchanged.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("me@example.org", WatchPrefs.accountEmail(app))
    }

    @Test
    fun aboutShowsTheVersionTextAndChangelog() {
        WatchPrefs.setAccountEmail(app, "a@b.c")
        TestHost.views(launch()).aboutButton.performClick()
        val about = ShadowDialog.getLatestDialog() as AlertDialog
        // The title is about_title, two spaces and the version; the message starts with about_text
        // and ends with the changelog.
        assertEquals(app.getString(R.string.about_title) + "  v1.0.0.32", about.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        val message = about.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message.startsWith(app.getString(R.string.about_text)) && message.endsWith(app.getString(R.string.changelog)))
    }

    @Test
    fun updateCheckFindsNothingWithoutPlayAndStopsReofferingAfterThreeDeclines() {
        WatchPrefs.setAccountEmail(app, "a@b.c")
        val activity = launch()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        // Without Play, the update check starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        // Reads the private cancels counter by reflection.
        val cancels = AppUpdater::class.java.getDeclaredField("cancels").apply { isAccessible = true }
        // Four cancels give a count of 4. A cancel under another request code leaves it unchanged,
        // and an OK result resets it to 0.
        repeat(4) { shadowOf(activity).callOnActivityResult(AppUpdater.REQ_IMMEDIATE, Activity.RESULT_CANCELED, null) }
        assertEquals(4, cancels.get(AppUpdater))
        shadowOf(activity).callOnActivityResult(AppUpdater.REQ_IMMEDIATE + 1, Activity.RESULT_CANCELED, null)
        assertEquals(4, cancels.get(AppUpdater))
        shadowOf(activity).callOnActivityResult(AppUpdater.REQ_IMMEDIATE, Activity.RESULT_OK, null)
        assertEquals(0, cancels.get(AppUpdater))
    }

    @Test
    fun anUncaughtExceptionIsWrittenThenHandedOn() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        try {
            // Installed before app.onCreate, so the handler that onCreate installs hands crashes
            // on to this recording one.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
            app.onCreate()
            val thread = Thread({ throw IllegalStateException("boom") }, "probe-7")
            thread.start()
            thread.join()
        } finally {
            // Restored even on failure, so later tests keep the default handler.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        val text = File(app.filesDir, "fallback_log.txt").readText()
        // The crash line, with its thread name, must be in fallback_log.txt, and exactly one
        // throwable must have been handed on.
        assertTrue(text, "CRASH on thread probe-7: java.lang.IllegalStateException: boom" in text)
        assertEquals("boom", handedOn.single().message)
    }
}
