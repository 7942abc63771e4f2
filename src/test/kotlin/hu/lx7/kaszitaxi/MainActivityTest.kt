/*
 * Checks where MainActivity's two buttons lead, using next() to click and read the next started
 * intent. The tests only inspect intents and the URL handed to the web view.
 */
package hu.lx7.kaszitaxi

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun next(button: Int) = Robolectric.buildActivity(MainActivity::class.java).setup().get().let {
        it.findViewById<Button>(button).performClick()
        shadowOf(it).nextStartedActivity
    }

    @Test
    fun passengerButtonOpensAccessPage() {
        // The access page URL is built from the server preference, and WebActivity must load
        // exactly the url extra it was given.
        AppStore.prefs(app).edit().putString("server", "http://taxi.test").commit()
        val i = next(R.id.passengerButton)
        assertEquals(WebActivity::class.java.name, i.component!!.className)
        assertEquals("http://taxi.test/access.php", i.getStringExtra("url"))
        val web = Robolectric.buildActivity(WebActivity::class.java, i).setup().get()
        assertEquals("http://taxi.test/access.php", shadowOf(web.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun driverButtonOpensLoginOrDriverScreen() {
        // Without a saved login, the driver button opens DriverLoginActivity; after saveLogin it
        // opens DriverActivity directly.
        assertEquals(DriverLoginActivity::class.java.name, next(R.id.driverButton).component!!.className)
        AppStore.saveLogin(app, "tok", "Kiss Péter", "ABC-123")
        assertEquals(DriverActivity::class.java.name, next(R.id.driverButton).component!!.className)
    }
}
