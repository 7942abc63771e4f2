/*
 * Checks DriverLoginActivity's form against a local TestServer. Blank fields are refused before
 * any request, and a good reply stores the login and opens the driver screen. A refusal or a dead
 * connection shows an error text instead. Each test builds a fresh activity through login(), which
 * types both fields and clicks at once. Because the outcome arrives from a background request,
 * tests wait on the error text or on finishing.
 */
package hu.lx7.kaszitaxi

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverLoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer().use(app)

    @After
    fun stop() = server.stop()

    private fun login(id: String, pw: String) = Robolectric.buildActivity(DriverLoginActivity::class.java).setup().get().apply {
        findViewById<EditText>(R.id.identifier).setText(id)
        findViewById<EditText>(R.id.password).setText(pw)
        findViewById<Button>(R.id.loginButton).performClick()
    }

    private fun DriverLoginActivity.error() = findViewById<TextView>(R.id.errorText).text.toString()

    @Test
    fun emptyFieldShowsItsMessage() {
        assertEquals("Add meg az azonosítót és a jelszót.", login("kovacs", "").error())
        // A whitespace-only identifier counts as empty too, and neither blank case may send any
        // request.
        assertEquals("Add meg az azonosítót és a jelszót.", login(" ", "taxi123").error())
        assertTrue(server.calls.isEmpty())
    }

    @Test
    fun goodLoginStoresDriverAndOpensDriverScreen() {
        server.answers["mobile_login.php"] = 200 to """{"ok":true,"token":"t1","driver":{"name":"Kovács János","license_plate":"ABC-123"}}"""
        val a = login("kovacs", "taxi123")
        waitFor { a.isFinishing }
        // Exactly one request is expected, carrying the typed identifier and password in its JSON
        // body.
        val sent = JSONObject(server.calls.single().body)
        assertEquals("kovacs", sent.getString("identifier"))
        assertEquals("taxi123", sent.getString("password"))
        assertEquals("t1", AppStore.token(app))
        assertEquals("Kovács János", AppStore.prefs(app).getString("driver_name", null))
        assertEquals("ABC-123", AppStore.prefs(app).getString("driver_plate", null))
        assertEquals(DriverActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun refusalShowsServerError() {
        server.answers["mobile_login.php"] = 401 to """{"ok":false,"error":"Hibás azonosító vagy jelszó."}"""
        val a = login("kovacs", "rossz")
        waitFor { a.error().isNotEmpty() }
        assertEquals("Hibás azonosító vagy jelszó.", a.error())
        assertEquals("", AppStore.token(app))
    }

    @Test
    fun failedConnectionShowsConnectionError() {
        // Stopping the server before the click makes the connection fail. The error must then
        // begin with the connection-error prefix rather than show a server message.
        server.stop()
        val a = login("kovacs", "taxi123")
        waitFor { a.error().isNotEmpty() }
        assertTrue(a.error(), a.error().startsWith("Kapcsolati hiba: "))
    }
}
