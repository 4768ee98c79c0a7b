/*
 * Drives MainActivity's log list and trips screen under Robolectric, and also calls TripBuilder
 * and SignalLogDbHelper.eventKey directly. Each test starts from TestHost.start() and a stored
 * account. Events are then either logged or inserted before the activity is launched, or handed
 * straight to TripBuilder. Event times are offsets in whole minutes from nine o'clock today, so
 * trips fall on the day shown as "Today". Screen content is read back as text, and work the app
 * runs on its executors is awaited with TestHost.waitFor.
 */
package com.zenvilix.dedband

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.zenvilix.dedband.data.SignalEvent
import com.zenvilix.dedband.data.SignalLogDbHelper
import com.zenvilix.dedband.data.SignalLogger
import com.zenvilix.dedband.data.TripBuilder
import com.zenvilix.dedband.data.WatchPrefs
import com.zenvilix.dedband.databinding.ActivityMainBinding
import com.zenvilix.dedband.databinding.ItemSignalLogBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class LogScreenTest {
    private lateinit var app: App
    /**
     * Epoch millis of 09:00 today in the system zone, the base for every time built by event().
     */
    private val nine = LocalDate.now().atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Before
    fun setUp() {
        app = TestHost.start()
        WatchPrefs.setAccountEmail(app, "a@b.c")
    }

    /**
     * Builds and resumes the activity and returns its bound views, so events must be stored before
     * calling this if the first load is to show them.
     */
    private fun launch(): ActivityMainBinding = TestHost.views(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    /**
     * The longitude is 20.0 only when a latitude is given, so null gives an event with no
     * location; minute 4 gives a capturedAt of nine + 240000 ms.
     */
    private fun event(kind: String, minute: Int, lat: Double?, note: String? = null) =
        SignalEvent(kind, -100, null, lat, lat?.let { 20.0 }, note, nine + minute * 60_000L, null, null, null, null, null)

    /**
     * Writes through the helper's insert instead of SignalLogger, so the exact kind, time and
     * coordinates of each built event are kept.
     */
    private fun store(vararg events: SignalEvent) = events.forEach {
        SignalLogDbHelper.getInstance(app).insert(it.kind, it.signalDbm, it.previousDbm, it.lat, it.lon, it.note, it.capturedAt, null, null, null, null, null)
    }

    /**
     * Binds each adapter position into a fresh view-type-0 holder and joins the kind, detail and
     * time texts with "|", so the list order is the adapter order.
     */
    private fun rows(views: ActivityMainBinding): List<String> {
        val adapter = views.logRecyclerView.adapter!!
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(views.logRecyclerView, 0).also { adapter.bindViewHolder(it, i) }
            ItemSignalLogBinding.bind(holder.itemView).let { "${it.kindText.text}|${it.detailText.text}|${it.timeText.text}" }
        }
    }

    /**
     * Sends down, move and up 20 ms apart at x = 300, 300 + dx/2 and 300 + dx; with dx -400 the
     * finger goes left from 300 to -100.
     */
    private fun swipe(view: View, dx: Float) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dx / 2, MotionEvent.ACTION_UP to dx).forEachIndexed { i, (action, x) ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, 300f + x, 40f, 0))
        }
    }

    /**
     * Each child of the trips list is cast to TextView, so the list must hold only text rows.
     */
    private fun tripRows(views: ActivityMainBinding) = (0 until views.tripsList.childCount).map { (views.tripsList.getChildAt(it) as TextView).text.toString() }

    @Test
    fun logShowsTheRowsNewestFirstWithLabelDetailAndTime() {
        // Logged oldest first; the screen is expected to show them in reverse.
        SignalLogger.log(app, "HEARTBEAT", null, null, null, null, null)
        SignalLogger.log(app, "SIGNAL_DROP", -102, -85, 12.345678, -1.5, "fix=gps", "LTE", "Op", -11)
        SignalLogger.log(app, "WATCHER_STALLED", -90, null, null, null, null)
        val views = launch()
        TestHost.waitFor { views.logRecyclerView.adapter!!.itemCount == 3 }
        assertEquals(View.GONE, views.emptyState.visibility)
        val rows = rows(views).map { it.split("|") }
        // Kinds with a string resource show that text, while WATCHER_STALLED is expected as its
        // raw name.
        assertEquals(listOf("WATCHER_STALLED", app.getString(R.string.event_signal_drop), app.getString(R.string.event_heartbeat)), rows.map { it[0] })
        // The detail reads previous -> current dBm, then the coordinates to five decimals
        // (12.345678 shows as 12.34568), then the note in parentheses; a heartbeat with no values
        // shows an empty detail.
        assertEquals(listOf("-90 dBm", "-85 -> -102 dBm  12.34568, -1.50000  (fix=gps)", ""), rows.map { it[1] })
        // The time is expected as weekday, month, day, year and 12-hour time with AM or PM.
        assertTrue(rows[0][2], rows[0][2].matches(Regex("""\w{3} \w{3} \d+, \d{4} \d+:\d\d:\d\d [AP]M""")))
    }

    @Test
    fun tripsListTheDayNewestFirstAndTheDateSwipesBetweenDays() {
        // Latitudes 10.0 at minutes 0–4, 10.02 at 10, 10.05 at 20–24, then 10.08 and 10.11 at 30
        // and 32; the expected trips are 10.0 to 10.05 and an open one leaving 10.05.
        store(
            event("SIGNAL_DROP", 0, 10.0), event("SIGNAL_DROP", 2, 10.0), event("SIGNAL_DROP", 4, 10.0),
            event("SIGNAL_DROP", 10, 10.02), event("SIGNAL_DROP", 20, 10.05), event("SIGNAL_DROP", 22, 10.05),
            event("SIGNAL_DROP", 24, 10.05), event("SIGNAL_DROP", 30, 10.08), event("SIGNAL_DROP", 32, 10.11),
        )
        val views = launch()
        views.menuTrips.performClick()
        TestHost.waitFor { views.tripsList.childCount == 3 }
        assertEquals("Today", views.tripsDate.text.toString())
        val trips = tripRows(views)
        // The newest trip comes first and, having no arrival, ends with the still-moving line.
        assertTrue(trips[0], trips[0].startsWith("Left 10.05000, 20.00000 at ") && trips[0].endsWith("\nStill on the move"))
        assertTrue(trips[1], trips[1].startsWith("Left 10.00000, 20.00000 at ") && "\nArrived 10.05000, 20.00000 at " in trips[1])
        val page = shadowOf(views.tripsWebView)
        assertEquals("file:///android_asset/heatmap/trips_map.html", page.lastLoadedUrl)
        // The test calls the client's onPageFinished itself; the script read next is what the page
        // was given at that moment.
        page.webViewClient.onPageFinished(views.tripsWebView, page.lastLoadedUrl)
        val js = page.lastEvaluatedJavascript
        // The first path starts at the open trip's 10.05, 20 point, and its label ends in "- now".
        assertTrue(js, js.startsWith("window.setTrips([{\"path\":[[10.05,20]") && js.contains("- now\"}"))

        // Swiping left from Today keeps Today, so no day after today is offered.
        swipe(views.tripsDate, -400f)
        TestHost.waitFor { views.tripsList.childCount == 3 }
        assertEquals("Today", views.tripsDate.text.toString())
        // Swiping right moves back one day to Yesterday, which has no events.
        swipe(views.tripsDate, 400f)
        TestHost.waitFor { views.tripsList.childCount == 2 }
        assertEquals("Yesterday", views.tripsDate.text.toString())
        assertEquals(listOf(app.getString(R.string.trips_none), app.getString(R.string.trips_swipe_hint)), tripRows(views))
        // The empty day also clears the map with an empty array.
        assertEquals("window.setTrips([])", page.lastEvaluatedJavascript)
        swipe(views.tripsDate, -400f)
        TestHost.waitFor { views.tripsDate.text == "Today" && views.tripsList.childCount == 3 }
    }

    @Test
    fun tripsMarkAGapAndFollowParkedAndMovingEvents() {
        // Three stops at 10.0 up to minute 4, then nothing until 10.05 at minute 49; a single trip
        // is expected from 4 to 49, flagged as a gap.
        val gap = TripBuilder.build(listOf(
            event("SIGNAL_DROP", 0, 10.0), event("SIGNAL_DROP", 2, 10.0), event("SIGNAL_DROP", 4, 10.0),
            event("SIGNAL_DROP", 49, 10.05), event("SIGNAL_DROP", 51, 10.05), event("SIGNAL_DROP", 53, 10.05),
        )).single()
        assertEquals(listOf(nine + 4 * 60_000L, nine + 49 * 60_000L, true), listOf(gap.departedAt, gap.arrivedAt, gap.gap))

        // Mode events drive the trip: departure at MODE_MOVING (minute 20), arrival at minute 30,
        // the first reading at 10.05, before MODE_PARKED at 40.
        val modes = TripBuilder.build(listOf(
            event("MODE_PARKED", 10, 10.0, "over 300s"), event("MODE_MOVING", 20, 10.0),
            event("SIGNAL_DROP", 22, 10.0, "parked gps=skipped"), event("SIGNAL_DROP", 25, 10.02),
            event("SIGNAL_DROP", 30, 10.05), event("MODE_PARKED", 40, 10.05, "over 600s"),
        )).single()
        assertEquals(listOf(nine + 20 * 60_000L, nine + 30 * 60_000L, false), listOf(modes.departedAt, modes.arrivedAt, modes.gap))
        // Four path points are expected; the path keeps both 10.05 readings but only one of the
        // three 10.0 events.
        assertEquals(listOf(10.0, 10.02, 10.05, 10.05), modes.path.map { it.first })
    }

    @Test
    fun eventKeyMatchesARowAndItsWholeSecondCopy() {
        // Milliseconds within a second are ignored, so 1_700_000_000_987 and its whole-second copy
        // give one key.
        assertEquals(SignalLogDbHelper.eventKey(1_700_000_000_987, "SIGNAL_DROP"), SignalLogDbHelper.eventKey(1_700_000_000_000, "SIGNAL_DROP"))
        // Times a second apart give different keys.
        assertNotEquals(SignalLogDbHelper.eventKey(1_700_000_000_000, "SIGNAL_DROP"), SignalLogDbHelper.eventKey(1_700_000_001_000, "SIGNAL_DROP"))
        // The kind is part of the key, so two kinds at the same instant do not collide.
        assertNotEquals(SignalLogDbHelper.eventKey(1_700_000_000_000, "SIGNAL_DROP"), SignalLogDbHelper.eventKey(1_700_000_000_000, "HEARTBEAT"))
    }
}
