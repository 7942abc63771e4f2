/*
 * Covers the passenger side of the app. WebActivity must start PassengerWatchService when the
 * waiting page loads. The service then polls public_order.php with the ride token, keeps
 * notification 88 current and alerts on status changes. The service controller is built with a
 * start intent carrying ride token r1, and answer() sets the reply that each poll will see.
 * waitFor runs the main looper until a poll's result shows.
 */
package hu.lx7.kaszitaxi

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PassengerWatchServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer().use(app)
    private val start = Intent(app, PassengerWatchService::class.java).putExtra("ride_token", "r1")
    private val service = Robolectric.buildService(PassengerWatchService::class.java, start)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun stop() {
        service.destroy()
        server.stop()
    }

    private fun answer(status: String, terminal: Boolean = false) {
        server.answers["public_order.php"] = 200 to
            """{"ok":true,"status":"$status","driver_name":"Kovács János","license_plate":"ABC-123","terminal":$terminal}"""
    }

    @Test
    fun waitingPageStartsWatchWithRideToken() {
        val web = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra("url", server.url + "/access.php")).setup().get()
        val view = web.findViewById<WebView>(R.id.webView)
        val client = shadowOf(view).webViewClient
        // A page other than waiting.php must not start the service, even when it has a t
        // parameter.
        client.onPageFinished(view, server.url + "/access.php?t=r1")
        assertNull(shadowOf(app).nextStartedService)
        client.onPageFinished(view, server.url + "/waiting.php?t=r1")
        val started = shadowOf(app).nextStartedService
        assertEquals(PassengerWatchService::class.java.name, started.component!!.className)
        assertEquals("r1", started.getStringExtra("ride_token"))
    }

    @Test
    fun keepsNotificationCurrentAndAlertsOnChange() {
        answer("Elfogadva")
        service.create().startCommand(0, 1)
        waitFor { notifications.getNotification(88)?.text(Notification.EXTRA_TITLE) == "KasziTaxi · Elfogadva" }
        // The poll passes the token as the query t=r1, and the token is kept under
        // watched_ride_token.
        assertEquals("t=r1", server.calls.first().query)
        assertEquals("r1", AppStore.prefs(app).getString("watched_ride_token", null))
        val ongoing = notifications.getNotification(88)
        assertEquals("Kovács János · ABC-123", ongoing.text(Notification.EXTRA_TEXT))
        // Tapping the ongoing notification must reopen WebActivity on the waiting page for this
        // token.
        val tap = shadowOf(ongoing.contentIntent).savedIntent
        assertEquals(WebActivity::class.java.name, tap.component!!.className)
        assertEquals(server.url + "/waiting.php?t=r1", tap.getStringExtra("url"))
        // The first status seen raises no alert, only the ongoing notification.
        assertEquals(1, notifications.size())
        answer("Megérkezett")
        service.startCommand(0, 2)
        // A changed status adds a second notification on the alert channel. Its text joins the
        // arrival message with the driver's name and plate.
        waitFor { notifications.size() == 2 }
        val alert = notifications.allNotifications.first { it.channelId == "kaszi_passenger_alert" }
        assertEquals("A sofőr megérkezett a helyszínre. Kovács János ABC-123", alert.text(Notification.EXTRA_TEXT))
    }

    @Test
    fun terminalStatusStopsAndForgetsToken() {
        // A reply with terminal true must stop the service and remove the saved token.
        answer("Kész", terminal = true)
        service.create().startCommand(0, 1)
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        assertNull(AppStore.prefs(app).getString("watched_ride_token", null))
    }

    @Test
    fun noTokenStopsAtOnce() {
        // Without a ride_token extra, the service stops inside startCommand and makes no call.
        val bare = Robolectric.buildService(PassengerWatchService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(bare.get()).isStoppedBySelf)
        assertTrue(server.calls.isEmpty())
    }
}
