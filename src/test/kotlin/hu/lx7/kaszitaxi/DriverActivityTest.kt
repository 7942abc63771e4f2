/*
 * Drives DriverActivity under Robolectric against a local TestServer. It checks what the screen
 * renders from the driver_state.php reply and what each button sends to mobile_action.php or
 * starts. Each test fills the server's answers before the activity is built. It then uses waitFor
 * to run the main looper until the background reply has been applied, because the screen only
 * fills in after it arrives. Most button tests go through sent(), which ties each click to the one
 * request it caused.
 */
package hu.lx7.kaszitaxi

import android.Manifest
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DriverActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Points the app's server preference at this local server before the init block or any
     * activity reads it.
     */
    private val server = TestServer().use(app)
    /**
     * The %s is filled by open() with the active order JSON or null. The second pending order
     * carries only an id, and the tests expect only the first pending order to be rendered.
     */
    private val state = """{"ok":true,"driver":{"status":"Szabad"},"today":{"rides":3,"revenue":12500},"active_order":%s,
        "pending_orders":[{"id":9,"origin_address":"Deák tér","destination_address":"Nyugati"},{"id":10}]}"""

    /**
     * A login with token tok is saved before every test. Every request is expected to carry Bearer
     * tok, and the screen is expected to show the saved name and plate.
     */
    init {
        AppStore.saveLogin(app, "tok", "Kiss Péter", "ABC-123")
    }

    @After
    fun stop() = server.stop()

    private fun open(active: String = "null"): DriverActivity {
        // Both answers are set before the activity is built, so the first state load and any later
        // action get a real reply instead of the server's 404 fallback.
        server.answers["driver_state.php"] = 200 to state.format(active)
        server.answers["mobile_action.php"] = 200 to """{"ok":true}"""
        // Waits for the box the reply should reveal: the pending box when active_order is null,
        // otherwise the active box. Either one appearing proves the reply has been applied.
        return Robolectric.buildActivity(DriverActivity::class.java).setup().get().also { a ->
            waitFor { a.findViewById<View>(if (active == "null") R.id.pendingBox else R.id.activeBox).visibility == View.VISIBLE }
        }
    }

    private fun DriverActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun DriverActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun DriverActivity.click(id: Int) = findViewById<Button>(id).performClick()

    /** Clicks [id] and returns the action that it sent, once its toast is shown. */
    private fun DriverActivity.sent(id: Int): JSONObject {
        // Cleared so the wait below cannot be satisfied by a toast left from an earlier click.
        ShadowToast.reset()
        // Only requests recorded after this count are searched, so the state load or an earlier
        // action is never taken for this click's request.
        val before = server.calls.size
        click(id)
        // The toast only appears once the action's reply is handled, so the request is already
        // recorded when the wait ends.
        waitFor { ShadowToast.getLatestToast() != null }
        val call = server.calls.drop(before).first { it.path == "/api/v1/mobile_action.php" }
        assertEquals("Bearer tok", call.auth)
        return JSONObject(call.body)
    }

    @Test
    fun rendersActiveTaxameterOrder() {
        val a = open("""{"id":7,"status":"Megérkezett","origin_address":"Deák tér","destination_address":"Nyugati",
            "passenger_name":"Teszt Elek","phone":"+36301234567","mode":"Taxameter","meter_amount":12500,"fixed_price":0,
            "meter_distance_m":3200,"meter_waiting_seconds":185}""")
        assertEquals("Bearer tok", server.calls.first().auth)
        assertEquals("Kiss Péter", a.text(R.id.driverName))
        assertEquals("ABC-123", a.text(R.id.driverPlate))
        assertEquals("Állapot: Szabad", a.text(R.id.currentStatus))
        assertEquals("Ma: 3 fuvar", a.text(R.id.todayRides))
        // Revenue 12500 is expected grouped by thousands with a no-break space, giving 12 500 Ft.
        assertEquals("12\u00a0500 Ft", a.text(R.id.todayRevenue))
        assertEquals("AKTÍV FUVAR #7 · Megérkezett", a.text(R.id.activeTitle))
        assertEquals("Deák tér\n→ Nyugati", a.text(R.id.activeRoute))
        assertEquals("Teszt Elek · +36301234567", a.text(R.id.passengerInfo))
        assertEquals("12\u00a0500 Ft", a.text(R.id.meterAmount))
        // 3200 m is expected as 3,20 km with a decimal comma, and 185 waiting seconds as 3
        // minutes.
        assertEquals("3,20 km · 3 perc várakozás", a.text(R.id.meterInfo))
        // With status Megérkezett only the start button may be visible.
        assertEquals(listOf(false, true, false), listOf(R.id.arrivedButton, R.id.startRideButton, R.id.completeButton).map { a.shown(it) })
        assertFalse(a.shown(R.id.pendingBox))
    }

    @Test
    fun activeOrderActionsAnswerWithToast() {
        // In Fix díj mode the fixed price 6000 is expected in place of the meter amount 900, and
        // the info line shows just the mode.
        val a = open("""{"id":7,"status":"Elfogadva","mode":"Fix díj","meter_amount":900,"fixed_price":6000}""")
        assertEquals("6\u00a0000 Ft", a.text(R.id.meterAmount))
        assertEquals("Fix díj", a.text(R.id.meterInfo))
        assertEquals(listOf(true, false, false), listOf(R.id.arrivedButton, R.id.startRideButton, R.id.completeButton).map { a.shown(it) })
        // All three buttons are clicked on one screen even though only arrived is visible.
        // performClick fires a hidden button's handler too, and each must send its own action for
        // order 7.
        for ((button, action) in listOf(R.id.arrivedButton to "arrived", R.id.startRideButton to "start", R.id.completeButton to "complete")) {
            val sent = a.sent(button)
            assertEquals(action, sent.getString("action"))
            assertEquals(7, sent.getInt("order_id"))
            assertEquals("Rendben", ShadowToast.getTextOfLatestToast())
        }
        // A 409 reply with an error field must have that error text shown as the toast.
        server.answers["mobile_action.php"] = 409 to """{"ok":false,"error":"A fuvar már lezárult."}"""
        a.sent(R.id.completeButton)
        assertEquals("A fuvar már lezárult.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun firstPendingOrderIsShownAcceptedOrSkipped() {
        val a = open()
        assertEquals("Deák tér\n→ Nyugati", a.text(R.id.pendingRoute))
        assertFalse(a.shown(R.id.activeBox))
        val accept = a.sent(R.id.acceptButton)
        // Accepting sends the shown order's id 9 with an eta of 10; skipping sends the same id and
        // no eta field.
        assertEquals(listOf("accept", 9, 10), listOf(accept.getString("action"), accept.getInt("order_id"), accept.getInt("eta")))
        val skip = a.sent(R.id.skipButton)
        assertEquals(listOf("skip", 9), listOf(skip.getString("action"), skip.getInt("order_id")))
        assertFalse(skip.has("eta"))
    }

    @Test
    fun statusButtonsSendStatus() {
        val a = open()
        // Each status button sends action status with its own status text and no order id.
        val sent = listOf(R.id.onlineButton, R.id.breakButton, R.id.offlineButton).map { a.sent(it) }
        assertEquals(listOf("Szabad", "Szüneten", "Nem elérhető"), sent.map { it.getString("status") })
        assertTrue(sent.all { it.getString("action") == "status" && !it.has("order_id") })
    }

    @Test
    fun expiredLoginClearsItAndCloses() {
        // A 401 on the state load must close the screen, toast the expiry text and reset the saved
        // token to an empty string.
        server.answers["driver_state.php"] = 401 to """{"ok":false}"""
        val a = Robolectric.buildActivity(DriverActivity::class.java).setup().get()
        waitFor { a.isFinishing }
        assertEquals("A belépés lejárt.", ShadowToast.getTextOfLatestToast())
        assertEquals("", AppStore.token(app))
    }

    @Test
    fun logoutStopsGpsAndOpensLogin() {
        val a = open()
        a.click(R.id.logoutButton)
        // Logging out must stop LocationService, clear the token and saved driver name, open
        // DriverLoginActivity and finish.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("", AppStore.token(app))
        assertNull(AppStore.prefs(app).getString("driver_name", null))
        assertEquals(DriverLoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun webButtonsOpenLoginPage() {
        val a = open()
        for (button in listOf(R.id.openWebButton, R.id.openWebRideButton)) {
            a.click(button)
            val i = shadowOf(a).nextStartedActivity
            assertEquals(WebActivity::class.java.name, i.component!!.className)
            assertEquals(server.url + "/login.php", i.getStringExtra("url"))
        }
    }

    @Test
    fun gpsSwitchAsksPermissionThenStartsAndStopsService() {
        val a = open()
        a.click(R.id.gpsButton)
        // Without location permission, the first click only requests permissions with request code
        // 42 and starts no service.
        assertEquals(42, shadowOf(a).lastRequestedPermission.requestCode)
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        a.click(R.id.gpsButton)
        // Once both permissions are granted, a click starts LocationService, sets gps_active and
        // updates the status line. A second click stops the service, clears the flag and restores
        // the button label.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(AppStore.prefs(app).getBoolean("gps_active", false))
        assertEquals("GPS: AKTÍV · háttérben is fut", a.text(R.id.serviceStatus))
        a.click(R.id.gpsButton)
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(AppStore.prefs(app).getBoolean("gps_active", true))
        assertEquals("HÁTTÉR GPS INDÍTÁSA", a.findViewById<Button>(R.id.gpsButton).text.toString())
    }

    @Test
    fun deniedNotificationsStillStartGpsWithoutAskingAgain() {
        val a = open()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        a.click(R.id.gpsButton)
        val asked = shadowOf(a).lastRequestedPermission
        // With fine location already granted, only the notification permission is asked for.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Feeding back a denial for code 42 must still start LocationService. assertSame shows
        // that no second permission request was made.
        a.onRequestPermissionsResult(42, asked.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        assertSame(asked, shadowOf(a).lastRequestedPermission)
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
