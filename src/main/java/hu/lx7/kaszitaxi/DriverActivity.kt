/*
 * Runs the driver's main screen. A user with no stored token is sent to the login screen.
 * Otherwise the screen polls the server for driver state while resumed and renders the active
 * ride, the first pending order and today's totals. Button taps call action, which sends a named
 * command on a background thread and then refreshes, so the screen follows the server's answer.
 * The "gps_active" preference is shared by the GPS toggle, ensureGps, the permission callback and
 * updateGpsUi, and onCreate uses it to decide whether to start LocationService again.
 */
package hu.lx7.kaszitaxi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

class DriverActivity : Activity() {

    /**
     * Bound to the main looper, so poll runs on the UI thread and onPause can cancel it with
     * removeCallbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Zero means no order; render sets this, and the ride buttons check it is above zero before
     * sending, so taps before the first successful poll send nothing.
     */
    private var activeId = 0
    private var pendingId = 0

    private lateinit var activeBox: View
    private lateinit var pendingBox: View
    private lateinit var meter: TextView
    private lateinit var meterInfo: TextView

    // Re-polls the driver state every 7 seconds while the activity is resumed.
    private val poll = object : Runnable {
        override fun run() {
            refresh()
            // refresh returns at once because its request runs on its own thread, so a slow
            // response can overlap the next poll.
            handler.postDelayed(this, 7000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before setContentView, so on redirect no views are looked up, and return stops
        // the rest of onCreate from running.
        if (AppStore.token(this).isBlank()) {
            startActivity(Intent(this, DriverLoginActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_driver)
        findViewById<TextView>(R.id.driverName).text = AppStore.prefs(this).getString("driver_name", "KasziTaxi sofőr")
        findViewById<TextView>(R.id.driverPlate).text = AppStore.prefs(this).getString("driver_plate", "")
        activeBox = findViewById(R.id.activeBox); pendingBox = findViewById(R.id.pendingBox)
        meter = findViewById(R.id.meterAmount); meterInfo = findViewById(R.id.meterInfo)

        findViewById<Button>(R.id.logoutButton).setOnClickListener {
            // The location service is stopped before the stored login is cleared and the login
            // screen is opened.
            stopService(Intent(this, LocationService::class.java)); AppStore.clearLogin(this)
            startActivity(Intent(this, DriverLoginActivity::class.java)); finish()
        }
        findViewById<Button>(R.id.gpsButton).setOnClickListener {
            // When the flag is set, this stops the service and clears the flag; otherwise
            // ensureGps may ask for permissions first and sets the flag only when it starts the
            // service.
            if (AppStore.prefs(this).getBoolean("gps_active", false)) {
                stopService(Intent(this, LocationService::class.java))
                AppStore.prefs(this).edit().putBoolean("gps_active", false).apply()
                updateGpsUi()
            } else ensureGps()
        }
        // The status buttons send id 0 with only the status text as extra data.
        findViewById<Button>(R.id.onlineButton).setOnClickListener { action("status", 0, JSONObject().put("status", "Szabad")) }
        findViewById<Button>(R.id.breakButton).setOnClickListener { action("status", 0, JSONObject().put("status", "Szüneten")) }
        findViewById<Button>(R.id.offlineButton).setOnClickListener { action("status", 0, JSONObject().put("status", "Nem elérhető")) }
        // Accept sends the pending order id with a fixed eta of 10 in the extra object.
        findViewById<Button>(R.id.acceptButton).setOnClickListener { if (pendingId > 0) action("accept", pendingId, JSONObject().put("eta", 10)) }
        findViewById<Button>(R.id.skipButton).setOnClickListener { if (pendingId > 0) action("skip", pendingId) }
        findViewById<Button>(R.id.arrivedButton).setOnClickListener { if (activeId > 0) action("arrived", activeId) }
        findViewById<Button>(R.id.startRideButton).setOnClickListener { if (activeId > 0) action("start", activeId) }
        findViewById<Button>(R.id.completeButton).setOnClickListener { if (activeId > 0) action("complete", activeId) }
        findViewById<Button>(R.id.openWebRideButton).setOnClickListener { startActivity(Intent(this, WebActivity::class.java).putExtra("url", AppStore.server(this) + "/login.php")) }
        findViewById<Button>(R.id.openWebButton).setOnClickListener { startActivity(Intent(this, WebActivity::class.java).putExtra("url", AppStore.server(this) + "/login.php")) }
        updateGpsUi()
        // Starts background GPS again when the flag was left set, which may prompt for permissions
        // again if they are no longer granted.
        if (AppStore.prefs(this).getBoolean("gps_active", false)) ensureGps()
    }

    override fun onResume() { super.onResume(); handler.post(poll) }
    /**
     * Removing the callback ends the poll loop while paused, but a request already in flight can
     * still finish and render.
     */
    override fun onPause() { handler.removeCallbacks(poll); super.onPause() }

    /**
     * Formats an amount with hu-HU digit grouping and appends " Ft", so 12500 gets the Hungarian
     * thousands separator before the suffix.
     */
    private fun Int.ft() = java.text.NumberFormat.getIntegerInstance(java.util.Locale("hu", "HU")).format(this) + " Ft"

    private fun refresh() {
        val t = AppStore.token(this); if (t.isBlank()) return
        Thread {
            try {
                val (code, j) = ApiClient.driverState(AppStore.server(this), t)
                // On 401 the stored login is cleared and the activity finishes instead of polling
                // again with the same token.
                if (code == 401) { runOnUiThread { Toast.makeText(this, "A belépés lejárt.", Toast.LENGTH_LONG).show(); AppStore.clearLogin(this); finish() }; return@Thread }
                // Other status codes, a null body and any exception are ignored; the next poll
                // tries again.
                if (code !in 200..299 || j == null) return@Thread
                runOnUiThread { render(j) }
            } catch (_: Exception) {}
        }.start()
    }

    private fun render(j: JSONObject) {
        val d = j.optJSONObject("driver")
        // optString gives "" for a missing key, so the dash appears only when the whole "driver"
        // object is absent.
        findViewById<TextView>(R.id.currentStatus).text = "Állapot: ${d?.optString("status") ?: "—"}"
        val td = j.optJSONObject("today")
        findViewById<TextView>(R.id.todayRides).text = "Ma: ${td?.optInt("rides") ?: 0} fuvar"
        findViewById<TextView>(R.id.todayRevenue).text = (td?.optInt("revenue") ?: 0).ft()
        val a = j.optJSONObject("active_order")
        if (a != null) {
            // An active order hides the pending box, so only one of the two boxes is visible at a
            // time.
            activeBox.visibility = View.VISIBLE; pendingBox.visibility = View.GONE
            activeId = a.optInt("id")
            findViewById<TextView>(R.id.activeTitle).text = "AKTÍV FUVAR #$activeId · ${a.optString("status")}"
            findViewById<TextView>(R.id.activeRoute).text = "${a.optString("origin_address")}\n→ ${a.optString("destination_address")}"
            findViewById<TextView>(R.id.passengerInfo).text = "${a.optString("passenger_name")} · ${a.optString("phone")}"
            val mode = a.optString("mode")
            // "Taxameter" mode shows the running meter_amount, and any other mode shows
            // fixed_price; optInt yields 0 for a missing field.
            meter.text = (if (mode == "Taxameter") a.optInt("meter_amount") else a.optInt("fixed_price")).ft()
            // Distance arrives in metres, so 2350 gives 2.35 km; integer division turns 125
            // waiting seconds into 2 minutes.
            val km = a.optDouble("meter_distance_m", 0.0) / 1000.0
            val min = a.optInt("meter_waiting_seconds") / 60
            meterInfo.text = if (mode == "Taxameter") String.format(java.util.Locale("hu", "HU"), "%.2f km · %d perc várakozás", km, min) else "Fix díj"
            val st = a.optString("status")
            // At most one ride-progress button is visible: arrived for "Elfogadva" or "Úton
            // címhez", start for "Megérkezett", complete for "Folyamatban". Any other status hides
            // all three.
            findViewById<Button>(R.id.arrivedButton).visibility = if (st in listOf("Elfogadva", "Úton címhez")) View.VISIBLE else View.GONE
            findViewById<Button>(R.id.startRideButton).visibility = if (st == "Megérkezett") View.VISIBLE else View.GONE
            findViewById<Button>(R.id.completeButton).visibility = if (st == "Folyamatban") View.VISIBLE else View.GONE
        } else {
            activeId = 0; activeBox.visibility = View.GONE
            val p = j.optJSONArray("pending_orders")
            if (p != null && p.length() > 0) {
                // Only the first pending order is shown and can be accepted or skipped; the id
                // falls back to 0 if that element is not an object.
                val x = p.optJSONObject(0); pendingId = x?.optInt("id") ?: 0
                pendingBox.visibility = View.VISIBLE
                findViewById<TextView>(R.id.pendingRoute).text = "${x?.optString("origin_address")}\n→ ${x?.optString("destination_address")}"
            } else { pendingId = 0; pendingBox.visibility = View.GONE }
        }
        updateGpsUi()
    }

    private fun action(name: String, id: Int = 0, extra: JSONObject? = null) {
        Thread {
            try {
                val (code, j) = ApiClient.action(AppStore.server(this), AppStore.token(this), name, id, extra)
                // Any HTTP reply triggers a refresh, so the screen shows the server's resulting
                // state. The error text comes from the response body.
                runOnUiThread { Toast.makeText(this, if (code in 200..299) "Rendben" else (j?.optString("error") ?: "Nem sikerült"), Toast.LENGTH_SHORT).show(); refresh() }
            } catch (_: Exception) { runOnUiThread { Toast.makeText(this, "Kapcsolati hiba", Toast.LENGTH_SHORT).show() } }
        }.start()
    }

    /**
     * With start false the service is started only when the flag is clear. With ask false no
     * permission request is made and the service starts even if permissions are missing.
     */
    private fun ensureGps(start: Boolean = true, ask: Boolean = true) {
        val perms = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // The notification permission is added only on API 33 and above.
        if (Build.VERSION.SDK_INT >= 33) perms += Manifest.permission.POST_NOTIFICATIONS
        val missing = perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // The flow stops here, and onRequestPermissionsResult with request code 42 resumes it.
        if (ask && missing.isNotEmpty()) { ActivityCompat.requestPermissions(this, missing.toTypedArray(), 42); return }
        if (start || !AppStore.prefs(this).getBoolean("gps_active", false)) {
            ContextCompat.startForegroundService(this, Intent(this, LocationService::class.java))
            AppStore.prefs(this).edit().putBoolean("gps_active", true).apply()
        }
        updateGpsUi()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only fine location must be granted to continue. ask = false keeps a denied notification
        // permission from starting another request loop.
        if (requestCode == 42 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ensureGps(ask = false)
    }

    private fun updateGpsUi() {
        // The flag records what this screen last set, not whether LocationService is actually
        // running.
        val on = AppStore.prefs(this).getBoolean("gps_active", false)
        findViewById<TextView>(R.id.serviceStatus).text = if (on) "GPS: AKTÍV · háttérben is fut" else "GPS: leállítva"
        findViewById<Button>(R.id.gpsButton).text = if (on) "HÁTTÉR GPS LEÁLLÍTÁSA" else "HÁTTÉR GPS INDÍTÁSA"
    }
}
