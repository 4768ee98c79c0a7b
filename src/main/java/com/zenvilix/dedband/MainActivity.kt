/*
 * Main screen of a signal-logging app. One activity switches between four views: a list of recent
 * events, two WebView maps, and a per-day trip list with its own map. A slide-over menu handles
 * permissions, battery exemption, turning watching on or off, log upload, history restore and
 * account choice. Database reads run on the single-thread loadExecutor and return through
 * runOnUiThread; upload and restore share a second single-thread executor. Each map WebView loads
 * a bundled HTML page while its loaded flag is false, then gets its data as a JSON array passed to
 * a window function. onResume re-checks the account, permissions, battery state and service
 * scheduling, then reloads whichever screen is showing.
 */
package com.zenvilix.dedband

import android.Manifest
import android.accounts.AccountManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.zenvilix.dedband.data.HistoryRestore
import com.zenvilix.dedband.data.Keepalive
import com.zenvilix.dedband.data.LogUploader
import com.zenvilix.dedband.data.SignalEvent
import com.zenvilix.dedband.data.SignalLogDbHelper
import com.zenvilix.dedband.data.Trip
import com.zenvilix.dedband.data.TripBuilder
import com.zenvilix.dedband.data.WatchPrefs
import com.zenvilix.dedband.databinding.ActivityMainBinding
import com.zenvilix.dedband.ui.SignalLogAdapter
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

class MainActivity : AppCompatActivity() {
    /**
     * The current Screen decides which views are visible, what onResume reloads, and whether Back
     * goes to the log or leaves the app.
     */
    private enum class Screen { LOG, SIGNAL_MAP, JITTER_MAP, TRIPS }

    private lateinit var binding: ActivityMainBinding
    private val adapter = SignalLogAdapter()
    /**
     * Single thread, so log, map and trip reads run one at a time in the order they were
     * submitted.
     */
    private val loadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Kept apart from loadExecutor so a slow upload or restore does not hold up screen loads.
     * Upload and restore still queue behind each other here.
     */
    private val uploadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity starts. The callback only refreshes the menu buttons, whatever was granted.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { updateButtons() }
    private var screen = Screen.LOG
    /**
     * These three flags are set only in onPageFinished. loadMapData and loadJitterMapData return
     * early while theirs is false. restoreHistory clears the two map flags so the page reloads on
     * the next visit.
     */
    private var mapLoaded = false
    private var jitterLoaded = false
    private var tripsMapLoaded = false
    /**
     * Stops renderTrips from calling loadUrl again while the first page load is still in flight.
     * pendingTripsJson keeps the latest trips so onPageFinished can push them once the page is
     * ready.
     */
    private var tripsMapRequested = false
    private var pendingTripsJson: String? = null
    /**
     * Starts as the date when the activity is created and is kept across screen switches and
     * resumes, so the trips screen reopens on the last day viewed.
     */
    private var tripsDay: LocalDate = LocalDate.now()
    /**
     * Picked by trip index modulo the list size: with seven entries, the eighth trip (index 7)
     * reuses the first color.
     */
    private val tripColors = listOf(
        "#e8423a", "#3a8fe8", "#e8b43a", "#46c46a", "#b45ae8", "#e87a3a", "#3ae8d8"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUpdater.rearm()
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.logRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.logRecyclerView.adapter = adapter
        // Each menu action closes the menu first. Upload and restore also switch to the log
        // screen, because showScreen hides uploadStatus on every other screen.
        binding.grantPermissionsButton.setOnClickListener { closeMenu(); requestForegroundPermissions() }
        binding.backgroundLocationButton.setOnClickListener { closeMenu(); openAppSettingsForBackgroundLocation() }
        binding.batteryButton.setOnClickListener { closeMenu(); requestIgnoreBatteryOptimizations() }
        binding.toggleWatchButton.setOnClickListener { toggleWatching() }
        binding.uploadButton.setOnClickListener { closeMenu(); showScreen(Screen.LOG); uploadLog() }
        binding.restoreButton.setOnClickListener { closeMenu(); showScreen(Screen.LOG); restoreHistory() }
        binding.accountButton.setOnClickListener { closeMenu(); chooseAccount() }
        binding.aboutButton.setOnClickListener { closeMenu(); showAbout() }
        binding.menuButton.setOnClickListener { if (menuOpen()) closeMenu() else openMenu() }
        binding.menuLog.setOnClickListener { showScreen(Screen.LOG) }
        binding.menuSignalMap.setOnClickListener { showScreen(Screen.SIGNAL_MAP) }
        binding.menuJitterMap.setOnClickListener { showScreen(Screen.JITTER_MAP) }
        binding.menuTrips.setOnClickListener { showScreen(Screen.TRIPS) }
        // The edit-map entry is disabled and gets no click listener here.
        binding.menuEditMap.isEnabled = false
        binding.versionText.text = "v${BuildConfig.VERSION_NAME}"
        // The WebView clients must be installed before any showScreen call, because their
        // onPageFinished sets the loaded flags that gate every data push.
        setupMapWebView()
        setupJitterWebView()
        setupTrips()
        // Opened from PermissionGuard's warning: show the menu, where the fixes are.
        if (intent.getBooleanExtra(PermissionGuard.EXTRA_FIX_PERMISSIONS, false)) openMenu()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    menuOpen() -> closeMenu()
                    // Back returns to the log before it leaves the app.
                    screen != Screen.LOG -> showScreen(Screen.LOG)
                    else -> {
                        // Disable this callback so the re-dispatch reaches the default handler, then
                        // enable it again: recent versions only move the root activity to the back.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        })
    }

    /**
     * Menu state is read from the overlay's visibility rather than kept in a field.
     */
    private fun menuOpen() = binding.menuOverlay.visibility == View.VISIBLE

    /**
     * All button states are refreshed before the overlay appears, so permission or battery changes
     * made in system settings show up.
     */
    private fun openMenu() {
        updateButtons(); updateBatteryButton(); updateWatchButton(); updateAccountButton()
        binding.menuOverlay.visibility = View.VISIBLE
        binding.menuButton.text = getString(R.string.menu_close)
    }

    private fun closeMenu() {
        binding.menuOverlay.visibility = View.GONE
        binding.menuButton.text = getString(R.string.menu)
    }

    /**
     * Sets each view's visibility, then loads data for the chosen screen. On the log screen,
     * loadLog decides between the list and the empty state once it knows whether any events exist.
     */
    private fun showScreen(s: Screen) {
        screen = s
        closeMenu()
        binding.logoImage.visibility = if (s == Screen.LOG) View.VISIBLE else View.GONE
        binding.uploadStatus.visibility = if (s == Screen.LOG) View.VISIBLE else View.GONE
        if (s != Screen.LOG) { binding.emptyState.visibility = View.GONE; binding.logRecyclerView.visibility = View.GONE }
        binding.mapWebView.visibility = if (s == Screen.SIGNAL_MAP) View.VISIBLE else View.GONE
        binding.jitterWebView.visibility = if (s == Screen.JITTER_MAP) View.VISIBLE else View.GONE
        binding.tripsView.visibility = if (s == Screen.TRIPS) View.VISIBLE else View.GONE
        when (s) {
            Screen.LOG -> loadLog()
            Screen.SIGNAL_MAP ->
                if (!mapLoaded) binding.mapWebView.loadUrl("file:///android_asset/heatmap/index.html") else loadMapData()
            Screen.JITTER_MAP ->
                if (!jitterLoaded) binding.jitterWebView.loadUrl("file:///android_asset/heatmap/jitter_map.html") else loadJitterMapData()
            Screen.TRIPS -> showTripsDay(tripsDay)
        }
    }

    private fun setupMapWebView() {
        // JavaScript must be on because all data reaches the page through evaluateJavascript.
        binding.mapWebView.settings.javaScriptEnabled = true
        binding.mapWebView.settings.domStorageEnabled = true
        binding.mapWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) { mapLoaded = true; loadMapData() }
        }
    }

    private fun setupJitterWebView() {
        binding.jitterWebView.settings.javaScriptEnabled = true
        binding.jitterWebView.settings.domStorageEnabled = true
        binding.jitterWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) { jitterLoaded = true; loadJitterMapData() }
        }
    }

    private fun setupTrips() {
        binding.tripsWebView.settings.javaScriptEnabled = true
        binding.tripsWebView.settings.domStorageEnabled = true
        binding.tripsWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                tripsMapLoaded = true
                // If renderTrips ran before the page finished loading, this replays its latest
                // JSON. If it has not run yet, nothing is sent.
                pendingTripsJson?.let { view?.evaluateJavascript("window.setTrips($it)", null) }
            }
        }
        // Swipe the date header left/right to page between days.
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown keeps the detector tracking the gesture; otherwise
            // onFling would never be called.
            override fun onDown(e: MotionEvent) = true
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                if (e1 == null) return false
                val dx = e2.x - e1.x
                val dy = e2.y - e1.y
                // A swipe counts only if it is mostly horizontal and long enough. Example: dx=200,
                // dy=100 passes (200 ≥ 120 and 200 ≥ 150). dx=200, dy=150 fails (200 < 225).
                if (abs(dx) < 120 || abs(dx) < abs(dy) * 1.5f) return false
                // Swiping right goes back one day. Swiping left goes forward, but never past
                // today.
                if (dx > 0) showTripsDay(tripsDay.minusDays(1))
                else if (tripsDay.isBefore(LocalDate.now())) showTripsDay(tripsDay.plusDays(1))
                return true
            }
        })
        // This listener returns the detector's result, so the date header consumes the gestures it
        // recognizes.
        binding.tripsDate.setOnTouchListener { _, ev -> detector.onTouchEvent(ev) }
        // Also on the list area, without consuming the touch so the list still scrolls.
        binding.tripsScroll.setOnTouchListener { _, ev -> detector.onTouchEvent(ev); false }
    }

    /**
     * Bounds are epoch millis at local midnights in the system zone, and the filter uses a
     * half-open range. A trip departing exactly at the next midnight belongs to the next day. On a
     * daylight-saving change the range is 23 or 25 hours long.
     */
    private fun showTripsDay(day: LocalDate) {
        tripsDay = day
        val zone = ZoneId.systemDefault()
        val dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli()
        val nextDayStart = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val today = LocalDate.now()
        // The label is set at once on the UI thread, before the trips finish loading.
        binding.tripsDate.text = when (day) {
            today -> "Today"
            today.minusDays(1) -> "Yesterday"
            else -> day.format(DateTimeFormatter.ofPattern("EEE, MMM d, yyyy"))
        }
        loadExecutor.execute {
            // Trips are rebuilt from every geotagged event on each call, then filtered by
            // departure time. A trip that crosses midnight is listed only under the day it left.
            val dayTrips = TripBuilder.build(SignalLogDbHelper.getInstance(applicationContext).allGeotagged())
                .filter { it.departedAt in dayStart until nextDayStart }
                .sortedByDescending { it.departedAt } // most recent first
            runOnUiThread {
                if (tripsDay == day) renderTrips(dayTrips) // drop a late result if the user already paged away
            }
        }
    }

    /**
     * Rebuilds the row list and a JSON summary of the same trips in the same order. Both are
     * indexed by the list position after the most-recent-first sort.
     */
    private fun renderTrips(trips: List<Trip>) {
        val formatter = DateTimeFormatter.ofPattern("h:mm a")
        val zone = ZoneId.systemDefault()
        binding.tripsList.removeAllViews()
        // An empty day still gets the swipe hint, and the map still receives an empty JSON array.
        if (trips.isEmpty()) addRow(binding.tripsList, this, getString(R.string.trips_none))
        val tripSummaries = JSONArray()
        trips.forEachIndexed { i, trip ->
            val color = tripColors[i % tripColors.size]
            val arrived = trip.arrivedAt
            // A null arrivedAt marks a trip still in progress. The map label then ends in "now"
            // instead of a time.
            val destination = if (arrived != null) "Arrived ${formatPlace(trip.toLat, trip.toLon)} at ${formatTime(zone, formatter, arrived)}"
                else "Still on the move"
            val gapSuffix = if (trip.gap) "\n" + getString(R.string.trips_gap) else ""
            addRow(
                binding.tripsList,
                this,
                "Left ${formatPlace(trip.fromLat, trip.fromLon)} at ${formatTime(zone, formatter, trip.departedAt)}\n$destination$gapSuffix",
                swatchColor = color
            )
            tripSummaries.put(JSONObject().apply {
                put("path", JSONArray().apply {
                    // Each path element is destructured into a coordinate pair and written as a
                    // two-element [lat, lon] array.
                    trip.path.forEach { (lat, lon) -> put(JSONArray().put(lat).put(lon)) }
                })
                // If either coordinate is missing, the endpoint is written as JSON null instead of
                // a half-filled array.
                put("from", if (trip.fromLat != null && trip.fromLon != null) JSONArray().put(trip.fromLat).put(trip.fromLon) else JSONObject.NULL)
                put("to", if (trip.toLat != null && trip.toLon != null) JSONArray().put(trip.toLat).put(trip.toLon) else JSONObject.NULL)
                put("label", "${formatTime(zone, formatter, trip.departedAt)} - ${arrived?.let { formatTime(zone, formatter, it) } ?: "now"}")
            })
        }
        addRow(binding.tripsList, this, getString(R.string.trips_swipe_hint), textSizeSp = 12f)
        // Always start the list at the top (most recent trip) when the day changes.
        binding.tripsScroll.scrollTo(0, 0)
        val json = tripSummaries.toString()
        // Stored before the branch below, so a page still loading will get this newest result
        // rather than an older one.
        pendingTripsJson = json
        // Three cases. If the page is ready, push the trips now. If it was never requested, load
        // it and let onPageFinished push. If it is loading, do nothing and let onPageFinished pick
        // up pendingTripsJson.
        if (tripsMapLoaded) binding.tripsWebView.evaluateJavascript("window.setTrips($json)", null)
        else if (!tripsMapRequested) {
            tripsMapRequested = true
            binding.tripsWebView.loadUrl("file:///android_asset/heatmap/trips_map.html")
        }
    }

    private fun loadMapData() {
        if (!mapLoaded) return
        loadExecutor.execute {
            val events = SignalLogDbHelper.getInstance(applicationContext).allGeotagged()
            val json = pointsToJson(events)
            // WebView calls must run on the UI thread, so the push returns through runOnUiThread.
            runOnUiThread { binding.mapWebView.evaluateJavascript("window.setPoints($json)", null) }
        }
    }

    private fun loadJitterMapData() {
        if (!jitterLoaded) return
        loadExecutor.execute {
            // Every reading shows as its own dot.
            val json = pointsToJson(SignalLogDbHelper.getInstance(applicationContext).allGeotagged())
            runOnUiThread { binding.jitterWebView.evaluateJavascript("window.setJitterPoints($json)", null) }
        }
    }

    /**
     * Missing fields are written as JSONObject.NULL, because org.json drops a key when it is given
     * a Kotlin null. This way every point carries the same keys.
     */
    private fun pointsToJson(events: List<SignalEvent>): String {
        val arr = JSONArray()
        events.forEach { e ->
            arr.put(JSONObject().apply {
                put("lat", e.lat)
                put("lon", e.lon)
                put("dbm", e.signalDbm ?: JSONObject.NULL)
                put("tech", e.tech ?: JSONObject.NULL)
                put("carrier", e.carrier ?: JSONObject.NULL)
                put("rsrq", e.rsrq ?: JSONObject.NULL)
                put("kind", e.kind)
                put("capturedAt", e.capturedAt)
            })
        }
        return arr.toString()
    }

    private fun uploadLog() {
        // The button stays disabled until the result arrives, so a second upload cannot be queued
        // behind the first.
        binding.uploadButton.isEnabled = false
        binding.uploadStatus.text = getString(R.string.uploading_log)
        uploadExecutor.execute {
            val result = LogUploader.upload(applicationContext)
            runOnUiThread {
                binding.uploadButton.isEnabled = true
                binding.uploadStatus.text = when (result) {
                    is LogUploader.Result.Success -> getString(R.string.upload_succeeded, result.savedAs)
                    is LogUploader.Result.Failure -> getString(R.string.upload_failed, result.message)
                }
            }
        }
    }

    private fun restoreHistory() {
        // Restore reports through the same uploadStatus line as upload, and runs on the same
        // executor.
        binding.restoreButton.isEnabled = false
        binding.uploadStatus.text = getString(R.string.restoring_history)
        uploadExecutor.execute {
            val result = HistoryRestore.restore(applicationContext)
            runOnUiThread {
                binding.restoreButton.isEnabled = true
                binding.uploadStatus.text = when (result) {
                    is HistoryRestore.Result.Success ->
                        getString(R.string.restore_succeeded, result.added, result.withLocation, result.alreadyHad)
                    is HistoryRestore.Result.Failure -> getString(R.string.restore_failed, result.message)
                }
                // Show restored rows right away and make both maps reload next time they open.
                loadLog()
                mapLoaded = false; jitterLoaded = false
            }
        }
    }

    private fun showAbout() {
        // The message is the about text, then the changelog title in upper case, then the
        // changelog, separated by blank lines.
        val message = "${getString(R.string.about_text)}\n\n${getString(R.string.changelog_title).uppercase()}\n\n${getString(R.string.changelog)}"
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.about_title) + "  v${BuildConfig.VERSION_NAME}")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private val accountLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val email = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        // The email is saved only when the picker returns OK with a non-blank account name. The
        // button is refreshed either way.
        if (result.resultCode == RESULT_OK && !email.isNullOrBlank()) {
            WatchPrefs.setAccountEmail(applicationContext, email)
        }
        updateAccountButton()
    }

    private fun chooseAccount() {
        // The picker lists only accounts of type "com.google".
        val intent = AccountManager.newChooseAccountIntent(
            null, null, arrayOf("com.google"), null, null, null, null
        )
        // The picker can fail to start; report that instead of crashing.
        try {
            accountLauncher.launch(intent)
        } catch (t: Throwable) {
            binding.uploadStatus.text = "Account picker unavailable: ${t.javaClass.simpleName}"
        }
    }

    private fun updateAccountButton() {
        val email = WatchPrefs.accountEmail(applicationContext)
        binding.accountButton.text = if (email != null) "Account: $email" else getString(R.string.menu_account)
    }

    // Non-cancelable prompt shown while no account has been chosen.
    private var accountGate: AlertDialog? = null

    /**
     * Called on every resume. Once an email is stored it dismisses any open gate. It does not
     * stack a second dialog while one is showing.
     */
    private fun requireAccount() {
        if (WatchPrefs.accountEmail(applicationContext) != null) {
            accountGate?.dismiss()
            accountGate = null
            return
        }
        if (accountGate?.isShowing == true) return
        // Non-cancelable, so the only way out is the account button. That button clears the
        // reference before launching the picker, so the next resume can show the gate again if no
        // account was picked.
        accountGate = AlertDialog.Builder(this)
            .setTitle(R.string.account_required_title)
            .setMessage(R.string.account_required_text)
            .setCancelable(false)
            .setPositiveButton(R.string.menu_account) { _, _ -> accountGate = null; chooseAccount() }
            .show()
    }

    @Deprecated("Play's in-app update flow still reports through onActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The call to super keeps results for other request codes flowing through the activity's
        // normal dispatch.
        super.onActivityResult(requestCode, resultCode, data)
        // Only AppUpdater's request code is passed on to it.
        if (requestCode == AppUpdater.REQ_IMMEDIATE) AppUpdater.onResult(this, resultCode)
    }

    override fun onResume() {
        super.onResume()
        // The order matters here: the account gate first, then the button states, then scheduling,
        // and the screen reload last.
        AppUpdater.check(this)
        requireAccount()
        updateButtons()
        updateBatteryButton()
        ensureScheduled()
        updateWatchButton()
        updateAccountButton()
        when (screen) {
            Screen.LOG -> loadLog()
            Screen.SIGNAL_MAP -> loadMapData()
            Screen.JITTER_MAP -> loadJitterMapData()
            Screen.TRIPS -> showTripsDay(tripsDay)
        }
    }

    // Schedules the work and starts or refreshes the service when watching is on
    // and the required permissions are granted.
    private fun ensureScheduled() {
        // Keepalive.subscribe runs on every call, before the watching and permission checks.
        Keepalive.subscribe()
        if (!WatchPrefs.isEnabled(applicationContext)) return
        // Only fine location and phone state gate scheduling; a missing notification permission
        // does not stop it.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
            !hasPermission(Manifest.permission.READ_PHONE_STATE)
        ) return
        WorkScheduler.schedule(applicationContext)
        if (!DedbandService.isRunning()) {
            // The service is not running, so it is started and nothing else is needed.
            ContextCompat.startForegroundService(this, Intent(this, DedbandService::class.java))
            return
        }
        // A running service is refreshed when background location is granted,
        // otherwise it is restarted.
        if (WatcherHealth.backgroundLocationGranted(this)) {
            ContextCompat.startForegroundService(
                this,
                Intent(this, DedbandService::class.java)
                    .setAction(DedbandService.ACTION_REFRESH_NOTIFICATION)
            )
            return
        }
        // The service is stopped and then started again.
        stopService(Intent(this, DedbandService::class.java))
        ContextCompat.startForegroundService(this, Intent(this, DedbandService::class.java))
    }

    private fun updateWatchButton() {
        binding.toggleWatchButton.text = getString(
            if (WatchPrefs.isEnabled(applicationContext)) R.string.stop_watching else R.string.start_watching
        )
    }

    private fun updateBatteryButton() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val granted = pm.isIgnoringBatteryOptimizations(packageName)
        // Once the exemption is granted the button is disabled, since there is nothing left to ask
        // for.
        binding.batteryButton.isEnabled = !granted
        binding.batteryButton.text = if (granted) "Battery: unrestricted" else getString(R.string.allow_unrestricted_battery)
    }

    // Asks the system to exempt this app from battery optimizations.
    private fun requestIgnoreBatteryOptimizations() {
        startActivity(
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")
            )
        )
    }

    private fun requestForegroundPermissions() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so it is added
        // only there.
        val perms = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            add(Manifest.permission.READ_PHONE_STATE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        permissionLauncher.launch(perms.toTypedArray())
    }

    // Background location is requested on its own; if it is denied and no rationale
    // may be shown, the app's settings page is opened instead.
    private val backgroundLocationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                )
            )
        }
        updateButtons()
        // The service is rescheduled after the result, because the background-location state
        // decides between refreshing and restarting the service.
        ensureScheduled()
    }

    private fun openAppSettingsForBackgroundLocation() {
        // Background location is requested only after fine location is granted. Until then, this
        // button starts the foreground permission request instead.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestForegroundPermissions()
            return
        }
        backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    private fun toggleWatching() {
        // The preference is flipped first, then the work and service follow the new value. The
        // button label is set directly from that value rather than read back.
        val nowEnabled = !WatchPrefs.isEnabled(applicationContext)
        WatchPrefs.setEnabled(applicationContext, nowEnabled)
        val serviceIntent = Intent(this, DedbandService::class.java)
        if (nowEnabled) {
            WorkScheduler.schedule(applicationContext)
            ContextCompat.startForegroundService(this, serviceIntent)
        } else {
            WorkScheduler.cancel(applicationContext)
            stopService(serviceIntent)
        }
        binding.toggleWatchButton.text = getString(
            if (nowEnabled) R.string.stop_watching else R.string.start_watching
        )
    }

    private fun updateButtons() {
        val hasFine = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val hasPhoneState = hasPermission(Manifest.permission.READ_PHONE_STATE)
        // The grant button stays enabled while either fine location or phone state is missing.
        binding.grantPermissionsButton.isEnabled = !(hasFine && hasPhoneState)
        val hasBackground = WatcherHealth.backgroundLocationGranted(this)
        binding.backgroundLocationButton.isEnabled = !hasBackground
        binding.backgroundLocationButton.text = if (hasBackground) "Background location: allowed" else getString(R.string.allow_background_location)
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun loadLog() {
        // The helper is fetched on the calling thread; only the recent() query runs on
        // loadExecutor.
        val db = SignalLogDbHelper.getInstance(applicationContext)
        loadExecutor.execute {
            val events = db.recent()
            runOnUiThread {
                adapter.submitList(events)
                // The empty state and the list are always opposite, chosen by whether recent()
                // returned any events.
                binding.emptyState.visibility = if (events.isEmpty()) View.VISIBLE else View.GONE
                binding.logRecyclerView.visibility = if (events.isEmpty()) View.GONE else View.VISIBLE
            }
        }
    }
}

private fun formatTime(zone: ZoneId, formatter: DateTimeFormatter, millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(zone).format(formatter)

private fun formatPlace(lat: Double?, lon: Double?): String =
    if (lat != null && lon != null) "%.5f, %.5f".format(Locale.US, lat, lon) else "unknown spot"

// A list row: dark panel, bone text and an optional color swatch.
private fun addRow(
    container: LinearLayout,
    ctx: android.app.Activity,
    text: String,
    swatchColor: String? = null,
    textSizeSp: Float = 15f
) {
    // Padding, swatch size and margins are raw pixel values, not dp. Only rows with a swatch get
    // the panel background.
    val row = TextView(ctx).apply {
        this.text = text
        textSize = textSizeSp
        setTextColor(ContextCompat.getColor(ctx, R.color.dedband_bone))
        setPadding(24, 18, 12, 18)
        if (swatchColor != null) {
            background = GradientDrawable().apply {
                setStroke(0, 0)
                setColor(Color.parseColor("#1A1A1A"))
            }
            // A leading color swatch for the trip.
            val swatch = GradientDrawable().apply {
                // The size set here is the intrinsic size that
                // setCompoundDrawablesRelativeWithIntrinsicBounds uses. Because it is the relative
                // variant, the swatch sits at the start edge, which is the right side in RTL
                // layouts.
                setColor(Color.parseColor(swatchColor)); setSize(12, 90)
            }
            setCompoundDrawablesRelativeWithIntrinsicBounds(swatch, null, null, null)
            compoundDrawablePadding = 24
        }
    }
    // Rows fill the container's width and wrap their text height, with a 12-pixel gap below each
    // one.
    container.addView(row, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { bottomMargin = 12 })
}
