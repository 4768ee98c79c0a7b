/*
 * Exercises the upload and restore buttons against a LogServer created for each test. The app
 * finds that server through the dedband.logServer system property, which tearDown clears. An
 * upload stores the log under the device key. freshInstall closes and deletes the database and
 * resets the singletons while keeping the account. Restore then reads the stored lines back, and
 * the status text and the database are compared with what was logged.
 */
package com.zenvilix.dedband

import com.zenvilix.dedband.data.DeviceKey
import com.zenvilix.dedband.data.LogUploader
import com.zenvilix.dedband.data.SignalEvent
import com.zenvilix.dedband.data.SignalLogDbHelper
import com.zenvilix.dedband.data.SignalLogger
import com.zenvilix.dedband.data.WatchPrefs
import com.zenvilix.dedband.databinding.ActivityMainBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import logserver.LogServer
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UploadRestoreTest {
    private lateinit var app: App
    private lateinit var server: LogServer

    @Before
    fun setUp() {
        app = TestHost.start()
        server = LogServer(0)
        // Changing this property between clicks redirects the next request, as the failure test
        // does.
        System.setProperty("dedband.logServer", server.base())
        WatchPrefs.setAccountEmail(app, "me@example.org")
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("dedband.logServer")
    }

    private fun launch(): ActivityMainBinding = TestHost.views(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    /**
     * Waits for an exact match of the status text and fails after TestHost.waitFor's five-second
     * limit.
     */
    private fun status(views: ActivityMainBinding, expected: String) =
        TestHost.waitFor { views.uploadStatus.text.toString() == expected }

    /** A new install: the same account, an empty database. */
    private fun freshInstall() {
        // The old helper is closed before start() drops the singleton, so no open handle remains
        // on the file deleted next.
        SignalLogDbHelper.getInstance(app).close()
        TestHost.start()
        app.deleteDatabase("signal_log.db")
    }

    @Test
    fun uploadedLogComesBackOnAFreshInstallAndOnlyOnce() {
        // One event with every field set and one with none, so both full and empty columns travel
        // through upload and restore.
        SignalLogger.log(app, "SIGNAL_DROP", -102, -85, 12.5, -1.25, "fix=gps acc=5m", "LTE", "Op Net", -11, "LTE 310260 tac=7 ci=9", "Home Wifi")
        SignalLogger.log(app, "HEARTBEAT", null, null, null, null, null)
        val before = TestHost.log()
        val views = launch()
        views.uploadButton.performClick()
        // Success names the remote file, the device key followed by "-restore.txt".
        status(views, app.getString(R.string.upload_succeeded, DeviceKey.get(app) + "-restore.txt"))
        assertTrue(views.uploadButton.isEnabled)
        assertEquals(0L, LogUploader.pendingCount(app))

        freshInstall()
        views.restoreButton.performClick()
        status(views, app.getString(R.string.restore_succeeded, 2, 1, 0))
        assertTrue(views.restoreButton.isEnabled)
        // Restored rows equal the originals with capturedAt cut to whole seconds, e.g.
        // 1700000000987 becomes 1700000000000.
        assertEquals(before.map { it.copy(capturedAt = it.capturedAt / 1000 * 1000) }, TestHost.log())
        // A second restore of the same file reports (0, 0, 2), so no row is added twice.
        views.restoreButton.performClick()
        status(views, app.getString(R.string.restore_succeeded, 0, 0, 2))
    }

    @Test
    fun failuresShowTheirTextAndReenableTheButtons() {
        SignalLogger.log(app, "HEARTBEAT", null, null, null, null, null)
        val views = launch()
        // Changing the path makes the server answer 404, which is shown as the failure reason.
        System.setProperty("dedband.logServer", server.base().replace("/db/logs/", "/elsewhere/"))
        views.uploadButton.performClick()
        status(views, app.getString(R.string.upload_failed, "server answered HTTP 404"))
        // A loopback address the test expects to be unreachable; only the start of the status is
        // matched, since more text may follow.
        System.setProperty("dedband.logServer", "http://127.0.0.1:1/db/logs/")
        views.uploadButton.performClick()
        TestHost.waitFor { views.uploadStatus.text.startsWith(app.getString(R.string.upload_failed, "could not reach server")) }
        assertTrue(views.uploadButton.isEnabled)
        // After both failures the one logged event is still counted as pending.
        assertEquals(1L, LogUploader.pendingCount(app))

        System.setProperty("dedband.logServer", server.base())
        // With another account the server has no history, and the message names the device key
        // with HTTP 404.
        WatchPrefs.setAccountEmail(app, "nobody@example.org")
        views.restoreButton.performClick()
        status(views, app.getString(R.string.restore_failed, "server has no history for ${DeviceKey.get(app)} (HTTP 404)"))
        assertTrue(views.restoreButton.isEnabled)
    }

    @Test
    fun lineFormatReadsBackAndLinesThatDoNotParseAreSkipped() {
        // A fixed-format US formatter in the default zone, so parsing and formatting the same text
        // round-trip.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val at = fmt.parse("2026-03-04 05:06:07")!!.time
        val full = SignalEvent("SIGNAL_RECOVER", -70, -95, 1.0E-5, -122.25, "fix=gps x=1", at, "NR", "Op", -9, "NR 310 tac=1", "Cafe Net")
        val bare = SignalEvent("SERVICE_STARTED", null, null, null, null, null, at + 1000, null, null, null, null, null)
        // The field order is fixed, level is written as previous -> current dBm, and each null
        // field is written as "-".
        assertEquals(
            "2026-03-04 05:06:07 kind=SIGNAL_RECOVER level=-95 -> -70 dBm rsrq=-9 dB tech=NR carrier=Op tower=NR 310 tac=1 " +
                "ssid=Cafe Net loc=1.0E-5,-122.25 note=fix=gps x=1",
            LogUploader.line(full, fmt),
        )
        assertEquals(
            "2026-03-04 05:06:08 kind=SERVICE_STARTED level=- rsrq=- tech=- carrier=- tower=- ssid=- loc=- note=-",
            LogUploader.line(bare, fmt),
        )
        // Two valid lines around two that do not parse, the last valid line ending in "\r";
        // restore must keep exactly the two valid events.
        val text = listOf(LogUploader.line(full, fmt), "not a log line", "2026-03-04 05:06:09 kind=X level=-", LogUploader.line(bare, fmt) + "\r")
        // The file is put straight onto the server under the device key, so restore reads this
        // text instead of an upload.
        val put = URL(server.base() + DeviceKey.get(app) + ".txt").openConnection() as HttpURLConnection
        put.requestMethod = "PUT"
        put.doOutput = true
        put.setRequestProperty("Authorization", "Bearer test")
        put.outputStream.use { it.write(text.joinToString("\n").toByteArray()) }
        assertEquals(200, put.responseCode)
        val views = launch()
        views.restoreButton.performClick()
        status(views, app.getString(R.string.restore_succeeded, 2, 1, 0))
        // Newest first: bare is one second after full.
        assertEquals(listOf(bare, full), TestHost.log())
    }
}
