/*
 * Runs LocationService under Robolectric with a saved login, granted fine location and a local
 * TestServer. It checks the foreground notification, the location upload, and the notifications
 * raised from driver_state.php polls. The service controller is only created inside each test, and
 * @After destroys it before stopping the server. Alert notifications use ids derived from order
 * ids, and a later poll that sees the same orders must not raise them again.
 */
package hu.lx7.kaszitaxi

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer().use(app)
    private val service = Robolectric.buildService(LocationService::class.java)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    init {
        AppStore.saveLogin(app, "tok", "Kiss Péter", "ABC-123")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Gives polling an empty, valid state by default, so tests that do not care about orders
        // never hit the 404 fallback.
        server.answers["driver_state.php"] = 200 to """{"ok":true,"active_order":null,"pending_orders":[]}"""
    }

    @After
    fun stop() {
        service.destroy()
        server.stop()
    }

    private fun title(id: Int) = notifications.getNotification(id)?.text(Notification.EXTRA_TITLE)

    @Test
    fun locationFixIsPostedInForeground() {
        // Starting must go to the foreground with notification id 77 and set gps_active.
        service.create().startCommand(0, 1)
        assertEquals(77, shadowOf(service.get()).lastForegroundNotificationId)
        assertTrue(AppStore.prefs(app).getBoolean("gps_active", false))
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.4979; longitude = 19.0402; accuracy = 8f }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        waitFor { server.calls.any { it.path == "/api/v1/location.php" } }
        val call = server.calls.first { it.path == "/api/v1/location.php" }
        assertEquals("Bearer tok", call.auth)
        val sent = JSONObject(call.body)
        assertEquals(listOf(47.4979, 19.0402, 8.0), listOf(sent.getDouble("lat"), sent.getDouble("lng"), sent.getDouble("accuracy")))
        // The simulated fix sets no speed or bearing, and neither field may appear in the uploaded
        // body.
        assertFalse(sent.has("speed") || sent.has("heading"))
    }

    @Test
    fun pollAlertsOncePerNewOrderAndShowsActiveOrder() {
        server.answers["driver_state.php"] = 200 to """{"ok":true,"pending_orders":[{"id":5,"origin_address":"Deák tér","destination_address":"Nyugati"}],
            "active_order":{"id":7,"status":"Elfogadva","mode":"Taxameter","meter_amount":12500,"fixed_price":6000}}"""
        service.create().startCommand(0, 1)
        waitFor { title(77) == "KasziTaxi · Elfogadva" }
        // Pending order 5 alerts under id 1005 and active order 7 under id 2007. The ongoing text
        // uses meter_amount 12500 in Taxameter mode, not fixed_price.
        assertEquals("Új KasziTaxi fuvar #5", title(1005))
        assertEquals("Fuvar hozzád rendelve #7", title(2007))
        assertEquals("#7 · 12\u00a0500 Ft", notifications.getNotification(77).text(Notification.EXTRA_TEXT))
        // The next poll sees the same orders and stays silent.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Everything was cancelled, so the reappearance of id 77 marks the second poll as done.
        // The absence of 1005 and 2007 then shows that orders already seen are not alerted again.
        service.startCommand(0, 2)
        waitFor { title(77) == "KasziTaxi · Elfogadva" }
        assertNull(title(1005))
        assertNull(title(2007))
    }

    @Test
    fun expiredLoginStopsServiceAndDestroyClearsGpsFlag() {
        server.answers["driver_state.php"] = 401 to """{"ok":false}"""
        service.create().startCommand(0, 1)
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        assertFalse(AppStore.prefs(app).getBoolean("gps_active", true))
    }

    @Test
    fun missingTokenStopsAtOnce() {
        AppStore.clearLogin(app)
        service.create().startCommand(0, 1)
        // With no token, the stop happens inside startCommand itself, so no waitFor is needed and
        // notification 77 is never posted.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(notifications.getNotification(77))
    }
}
