/*
 * Opens the signal map and the jitter map from the menu and checks the JSON array each WebView
 * page receives once loading finishes. setUp logs a located baseline, a heartbeat with no location
 * and a located drop, in that order. The expected arrays therefore hold two points in log order,
 * and the heartbeat is not among them. open() also checks that the bundled page contains the
 * setter's name, so the page and the app call the same function.
 */
package com.zenvilix.dedband

import android.webkit.WebView
import com.zenvilix.dedband.data.SignalLogger
import com.zenvilix.dedband.data.WatchPrefs
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapPagesTest {
    private lateinit var app: App

    @Before
    fun setUp() {
        app = TestHost.start()
        WatchPrefs.setAccountEmail(app, "a@b.c")
        SignalLogger.log(app, "SIGNAL_BASELINE", -90, null, 10.0, 20.0, null, "LTE", "Op", -11)
        SignalLogger.log(app, "HEARTBEAT", null, null, null, null, null)
        SignalLogger.log(app, "SIGNAL_DROP", -104, -90, 10.001, 20.0, null, "LTE", "Op", null)
    }

    /** Opens the page through the menu, lets it load, and returns what it was given. */
    private fun open(item: (com.zenvilix.dedband.databinding.ActivityMainBinding) -> Unit, web: (com.zenvilix.dedband.databinding.ActivityMainBinding) -> WebView, page: String, setter: String): JSONArray {
        val views = TestHost.views(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        views.menuButton.performClick()
        item(views)
        val shadow = shadowOf(web(views))
        assertEquals("file:///android_asset/heatmap/$page", shadow.lastLoadedUrl)
        assertTrue(app.assets.open("heatmap/$page").reader().readText().contains(setter))
        // The page does not run here, so the test fires onPageFinished itself and then waits for
        // the script it triggers.
        shadow.webViewClient.onPageFinished(web(views), shadow.lastLoadedUrl)
        TestHost.waitFor { shadow.lastEvaluatedJavascript != null }
        val js = shadow.lastEvaluatedJavascript
        assertTrue(js, js.startsWith("$setter(") && js.endsWith(")"))
        // Drops "setter(" and the closing ")", leaving the JSON; "window.setPoints([…])" gives
        // "[…]".
        return JSONArray(js.substring(setter.length + 1, js.length - 1))
    }

    @Test
    fun signalMapGetsEveryGeotaggedReading() {
        val points = open({ it.menuSignalMap.performClick() }, { it.mapWebView }, "index.html", "window.setPoints")
        // Oldest first: the baseline at -90, then the drop at -104.
        assertEquals(listOf(-90, -104), (0 until points.length()).map { points.getJSONObject(it).getInt("dbm") })
        assertEquals("LTE", points.getJSONObject(0).getString("tech"))
    }

    @Test
    fun jitterMapGetsEachReadingAsItsOwnDot() {
        val points = open({ it.menuJitterMap.performClick() }, { it.jitterWebView }, "jitter_map.html", "window.setJitterPoints")
        assertEquals(listOf(10.0, 10.001), (0 until points.length()).map { points.getJSONObject(it).getDouble("lat") })
        // The drop was logged with a null rsrq, which arrives as a JSON null.
        assertTrue(points.getJSONObject(1).isNull("rsrq"))
    }
}
