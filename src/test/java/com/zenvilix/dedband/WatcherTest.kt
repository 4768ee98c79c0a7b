/*
 * Tests the DedbandService watcher, the SignalCheckWorker keeper, WatcherHealth, WakeService
 * pushes and PermissionGuard under Robolectric. Signal readings and location fixes are injected
 * through the TelephonyManager and LocationManager shadows. After each one the main looper is
 * idled, so listeners run before the log is read. Permissions are granted per test through
 * grantAll. The service's ServiceController is kept in watcher so tearDown can destroy a service
 * that is still running. TestHost.log() lists events newest first, so first() is the latest event.
 */
package com.zenvilix.dedband

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthTdscdma
import android.telephony.CellSignalStrengthWcdma
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import android.view.View
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import com.zenvilix.dedband.data.WatchPrefs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class WatcherTest {
    private lateinit var app: App
    private lateinit var lm: LocationManager
    /**
     * Set only by startWatcher; stays null in tests that never create the service.
     */
    private var watcher: ServiceController<DedbandService>? = null

    @Before
    fun setUp() {
        app = TestHost.start()
        lm = app.getSystemService(LocationManager::class.java)!!
    }

    @After
    fun tearDown() {
        // Skipped when the service is no longer running, so a test that already destroyed it is
        // not destroyed twice.
        if (DedbandService.isRunning()) watcher?.destroy()
    }

    /**
     * Grants location including background, phone state and notifications, and exempts the app
     * from battery optimization.
     */
    private fun grantAll() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    /**
     * Runs only create(); onStartCommand is reached only where a test calls it.
     */
    private fun startWatcher(): DedbandService = Robolectric.buildService(DedbandService::class.java).create().also { watcher = it }.get()

    private fun signal(rsrp: Int) {
        // The second argument is the RSRP under test; -11 is the rsrq later expected on logged
        // events.
        val lte = CellSignalStrengthLte(-60, rsrp, -11, 5, 10, 1)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSignalStrength(SignalStrength(
            CellSignalStrengthCdma(), CellSignalStrengthGsm(), CellSignalStrengthWcdma(), CellSignalStrengthTdscdma(),
            lte, CellSignalStrengthNr(),
        ))
        // Lets the signal listener run on the main looper before the test reads the log.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun fix(provider: String, lat: Double) {
        shadowOf(lm).simulateLocation(Location(provider).apply {
            // The fix time is 120 s in the past, which is why notes show age=120s.
            latitude = lat; longitude = 20.0; accuracy = 5f; time = System.currentTimeMillis() - 120_000
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun kinds() = TestHost.log().map { it.kind }

    private fun worker(context: android.content.Context = app): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder.from(context, SignalCheckWorker::class.java).build().doWork() }

    private fun signalCheck(): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork("signal_check").get()

    @Test
    fun toggleSavesSchedulesAndStartsOrStopsTheWatcher() {
        WatchPrefs.setAccountEmail(app, "a@b.c")
        val views = TestHost.views(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // The first click turns watching off, so watching is expected to start enabled.
        views.toggleWatchButton.performClick()
        assertFalse(WatchPrefs.isEnabled(app))
        assertEquals(app.getString(R.string.start_watching), views.toggleWatchButton.text.toString())
        assertTrue(signalCheck().all { it.state == WorkInfo.State.CANCELLED })
        assertEquals(DedbandService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        views.toggleWatchButton.performClick()
        assertTrue(WatchPrefs.isEnabled(app))
        assertEquals(app.getString(R.string.stop_watching), views.toggleWatchButton.text.toString())
        // Re-enabling enqueues the unique signal_check work again and starts the service.
        TestHost.waitFor { signalCheck().single().state == WorkInfo.State.ENQUEUED }
        assertEquals(DedbandService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun watcherLogsChangesOfEightDbmWithTheirFix() {
        grantAll()
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true)
        val service = startWatcher()
        assertTrue(DedbandService.isRunning())
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(listOf("SERVICE_STARTED"), kinds())
        // The first reading with a fix gives the baseline at -90.
        signal(-90)
        fix(GPS_PROVIDER, 10.0)
        assertTrue(WatchPrefs.lastReadingAt(app) > 0)
        // -97 is only 7 below the baseline and logs nothing; -98 is 8 below and is logged as a
        // drop with the next fix.
        signal(-97)
        signal(-98)
        fix(GPS_PROVIDER, 10.0)
        // Rising from -98 back to -90 is 8 up and logs a recover.
        signal(-90)
        fix(GPS_PROVIDER, 10.0)
        val log = TestHost.log()
        assertEquals(listOf("SIGNAL_RECOVER", "SIGNAL_DROP", "SIGNAL_BASELINE", "SERVICE_STARTED"), log.map { it.kind })
        val drop = log[1]
        assertEquals(listOf(-98, -90, 10.0, 20.0, "LTE", -11), listOf(drop.signalDbm, drop.previousDbm, drop.lat, drop.lon, drop.tech, drop.rsrq))
        // The note starts with the stale marker and the fix details, and lists the fix ages.
        assertTrue(drop.note!!, drop.note!!.startsWith("stale=1 fix=gps acc=5m age=120s") && "staleAges=120s" in drop.note!!)

        val nm = app.getSystemService(NotificationManager::class.java)!!
        nm.cancelAll()
        // After every notification is cancelled, the refresh action must post exactly one again.
        service.onStartCommand(Intent(DedbandService.ACTION_REFRESH_NOTIFICATION), 0, 2)
        assertEquals(1, shadowOf(nm).allNotifications.size)
        watcher!!.destroy()
        assertFalse(DedbandService.isRunning())
        assertEquals("SERVICE_STOPPED", kinds().first())
    }

    @Test
    fun withGpsOffTheNetworkGivesTheFixAndWithoutAFixTheReasonIsLogged() {
        grantAll()
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, true)
        startWatcher()
        signal(-90)
        // With GPS off, a network fix at 11.0 gives the baseline and its note starts with
        // fix=network.
        fix(NETWORK_PROVIDER, 11.0)
        val baseline = TestHost.log().first()
        assertEquals(listOf("SIGNAL_BASELINE", 11.0), listOf(baseline.kind, baseline.lat))
        assertTrue(baseline.note!!, baseline.note!!.startsWith("fix=network"))
        // GPS is switched on but never sends a fix.
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true)
        signal(-100)
        // Idling 61 s passes the 60 s wait, so the drop is logged without a location and with the
        // reason.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val drop = TestHost.log().first()
        assertEquals(listOf("SIGNAL_DROP", null), listOf(drop.kind, drop.lat))
        assertTrue(drop.note!!, "no location fix: no GPS fix within 60s" in drop.note!!)
    }

    @Test
    fun stayingParksSkipsTheGpsAndLeavingMoves() {
        grantAll()
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, true)
        startWatcher()
        signal(-90)
        fix(GPS_PROVIDER, 10.0)
        // Six minutes pass at the same place before the next reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        signal(-100)
        // A move of 0.0002 degrees still counts as staying, so the watcher parks with "over 360s"
        // (6 × 60 s) at the 10.0 anchor.
        fix(GPS_PROVIDER, 10.0002)
        assertTrue(TestHost.log().toString(), WatchPrefs.isParked(app))
        val parked = TestHost.log().first { it.kind == "MODE_PARKED" }
        assertEquals(listOf("over 360s", 10.0), listOf(parked.note, parked.lat))
        // While parked, a drop takes the stored 10.0 location and skips GPS.
        signal(-110)
        val skipped = TestHost.log().first()
        assertEquals(listOf("SIGNAL_DROP", "parked gps=skipped", 10.0), listOf(skipped.kind, skipped.note, skipped.lat))
        // A network fix 0.05 degrees away ends parking and moves the anchor to 10.05.
        fix(NETWORK_PROVIDER, 10.05)
        assertFalse(WatchPrefs.isParked(app))
        assertEquals(listOf("MODE_MOVING", 10.05), TestHost.log().first().let { listOf(it.kind, it.lat) })
        assertEquals(10.05, WatchPrefs.anchorLocation(app)!!.first, 0.0)
    }

    @Test
    fun keeperChecksTheWatcherOnEachBranch() {
        // When watching is disabled, and then when it is enabled without permissions, the worker
        // logs nothing.
        WatchPrefs.setEnabled(app, false)
        worker()
        WatchPrefs.setEnabled(app, true)
        worker()
        assertEquals(emptyList<String>(), kinds())
        grantAll()
        // With permissions granted and no service running, the keeper restarts the watcher and
        // notes this.
        worker()
        assertEquals("watcher restarted by keeper", TestHost.log().first().note)
        assertEquals(DedbandService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        startWatcher()
        worker()
        // With the watcher up, the keeper logs a health line whose unsent count is 2.
        assertTrue(TestHost.log().first().note!!, TestHost.log().first().note!!.startsWith("watcher=ok lastReading=never lastServerWake=never unsent=2"))
        // The watcher started 60 minutes ago and its last reading was 50 minutes ago, so it is
        // judged stalled, logged and stopped for a restart.
        WatchPrefs.setWatcherStartedAt(app, System.currentTimeMillis() - 60 * 60_000L)
        WatchPrefs.setLastReadingAt(app, System.currentTimeMillis() - 50 * 60_000L)
        worker()
        val stalled = TestHost.log().first()
        assertEquals("WATCHER_STALLED", stalled.kind)
        assertTrue(stalled.note!!.startsWith("watcher=STALLED lastReading=50m ago") && stalled.note!!.endsWith("- restarting watcher"))
        assertEquals(DedbandService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun keeperReadsTheSignalItselfWhenTheWatcherMayNotStart() {
        grantAll()
        val refusing = object : ContextWrapper(app) {
            // Returning itself here keeps the throwing startForegroundService in use even where
            // the worker switches to the application context.
            override fun getApplicationContext() = this
            override fun startForegroundService(service: Intent): ComponentName = throw IllegalStateException()
        }
        worker(refusing)
        // Newest first: with no signal the keeper logs "no signal reading" after the refused
        // restart.
        assertEquals(listOf("no signal reading", "watcher restart refused: IllegalStateException"), TestHost.log().map { it.note })
        signal(-90)
        // -90 against a last logged -93 is a change of 3 and is logged as a heartbeat carrying
        // both values.
        WatchPrefs.setLastLoggedDbm(app, -93)
        worker(refusing)
        assertEquals(listOf("HEARTBEAT", -90, -93), TestHost.log().first().let { listOf(it.kind, it.signalDbm, it.previousDbm) })
        // -80 to -90 is a change of 10, so a drop needs a fix; the worker runs on another thread
        // while the main loop keeps feeding GPS fixes until it finishes.
        WatchPrefs.setLastLoggedDbm(app, -80)
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true)
        val run = Executors.newSingleThreadExecutor().submit<ListenableWorker.Result> { worker(refusing) }
        TestHost.waitFor { fix(GPS_PROVIDER, 12.0); run.isDone }
        assertEquals(listOf("SIGNAL_DROP", -90, -80, 12.0), TestHost.log().first().let { listOf(it.kind, it.signalDbm, it.previousDbm, it.lat) })
        // The drop also stores -90 as the new last logged value.
        assertEquals(-90, WatchPrefs.lastLoggedDbm(app))
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // Once the active network reports Wi-Fi, the keeper logs "on wifi" instead.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        worker(refusing)
        assertEquals("on wifi", TestHost.log().first().note)
    }

    @Test
    fun stallIsJudgedByTheNewestEvidence() {
        // Without a watcher, nothing is stalled.
        assertEquals(false, WatcherHealth.check(app).second)
        startWatcher()
        val now = System.currentTimeMillis()
        WatchPrefs.setLastReadingAt(app, 0)
        WatchPrefs.setWatcherStartedAt(app, now - 46 * 60_000L)
        // The watcher started 46 minutes ago and has no reading: stalled.
        assertEquals(true, WatcherHealth.check(app).second)
        WatchPrefs.setLastReadingAt(app, now - 60_000L)
        // A reading 1 minute ago clears the stall; one 46 minutes ago brings it back.
        assertEquals(false, WatcherHealth.check(app).second)
        WatchPrefs.setLastReadingAt(app, now - 46 * 60_000L)
        assertEquals(true, WatcherHealth.check(app).second)
        // A start 1 minute ago clears it again, so the newer of the start and the last reading is
        // what counts.
        WatchPrefs.setWatcherStartedAt(app, now - 60_000L)
        assertEquals(false, WatcherHealth.check(app).second)
    }

    @Test
    fun wakePushSchedulesTheWorkRecordsTheWakeAndChecksTheWatcher() {
        val wake = Robolectric.buildService(WakeService::class.java).create().get()
        val push = RemoteMessage.Builder("keepalive@fcm.googleapis.com").setMessageId("1").build()
        // Without permissions, a push records no wake time and schedules no work.
        wake.onMessageReceived(push)
        assertEquals(0L, WatchPrefs.lastServerWakeAt(app))
        assertTrue(signalCheck().isEmpty())
        grantAll()
        wake.onMessageReceived(push)
        assertTrue(WatchPrefs.lastServerWakeAt(app) > 0)
        TestHost.waitFor { signalCheck().single().state == WorkInfo.State.ENQUEUED }
        val note = TestHost.log().mapNotNull { it.note }.first { it.startsWith("wake push") }
        assertTrue(note, note.startsWith("wake push: watcher restarted fcm=") && "/sent=" in note)
        // Called with no assertion after it; the test only requires that this call completes.
        wake.onNewToken("token")
    }

    @Test
    fun missingPermissionsPostTheWarningThatOpensTheMenu() {
        startWatcher()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notification id 2 is the missing-permissions warning.
        val warning = nm.getNotification(2)
        assertNotNull(warning)
        TestHost.waitFor { "PERMISSIONS_MISSING" in kinds() }
        assertTrue(TestHost.log().first { it.kind == "PERMISSIONS_MISSING" }.note!!.startsWith("watcher start: missing Location, Phone (signal strength)"))
        // Its content intent opens MainActivity with the menu overlay shown.
        val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(warning.contentIntent).savedIntent).setup().get()
        assertEquals(View.VISIBLE, TestHost.views(opened).menuOverlay.visibility)
        grantAll()
        // After permissions are granted, a report removes the warning.
        PermissionGuard.report(app, "check")
        assertNull(nm.getNotification(2))
        // Before Android 10 the foreground grant covers the background, and there is no separate permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // With only background location denied, exactly that one entry is reported missing.
        assertEquals(listOf("Location: Allow all the time"), PermissionGuard.missing(app))
        // With SDK_INT forced to P, the same denial is no longer reported.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        assertEquals(emptyList<String>(), PermissionGuard.missing(app))
        assertTrue(WatcherHealth.backgroundLocationGranted(app))
    }
}
