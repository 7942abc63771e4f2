/*
 * Reads a driver identifier and password and sends them to the server on a background thread. On
 * success it stores the returned token, name and plate, then opens DriverActivity and finishes
 * itself. Failures and connection errors keep the user on this screen with a message in errorText,
 * and the progress bar is hidden in every case.
 */
package hu.lx7.kaszitaxi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

class DriverLoginActivity : Activity() {

    private lateinit var identifier: EditText
    private lateinit var password: EditText
    private lateinit var progress: ProgressBar
    private lateinit var error: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_login)
        identifier = findViewById(R.id.identifier)
        password = findViewById(R.id.password)
        progress = findViewById(R.id.progress)
        error = findViewById(R.id.errorText)
        findViewById<Button>(R.id.loginButton).setOnClickListener { login() }
    }

    private fun login() {
        // The identifier is trimmed, but the password is taken exactly as typed, so leading or
        // trailing spaces in it count.
        val id = identifier.text.toString().trim()
        val pw = password.text.toString()
        if (id.isBlank() || pw.isBlank()) { error.text = "Add meg az azonosítót és a jelszót."; return }
        progress.visibility = View.VISIBLE
        error.text = ""
        Thread {
            try {
                val (code, j) = ApiClient.login(AppStore.server(this), id, pw)
                runOnUiThread {
                    progress.visibility = View.GONE
                    // Success needs a 2xx status, a body and "ok" set to true; otherwise the
                    // server's error text is shown, with a default when it is blank or missing.
                    if (code in 200..299 && j != null && j.optBoolean("ok")) {
                        val d = j.optJSONObject("driver")
                        // "Sofőr" is used only when the driver object is absent; a present object
                        // without a name yields "".
                        AppStore.saveLogin(this, j.optString("token"), d?.optString("name") ?: "Sofőr", d?.optString("license_plate") ?: "")
                        startActivity(Intent(this, DriverActivity::class.java))
                        finish()
                    } else error.text = j?.optString("error")?.ifBlank { "Sikertelen belépés." } ?: "Sikertelen belépés."
                }
            } catch (e: Exception) {
                runOnUiThread { progress.visibility = View.GONE; error.text = "Kapcsolati hiba: ${e.message ?: "ismeretlen"}" }
            }
        }.start()
    }
}
