/*
 * Start screen: the passenger button opens WebActivity on the server's access.php page, and the
 * driver button opens DriverActivity when a token is stored, otherwise DriverLoginActivity.
 */
package hu.lx7.kaszitaxi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.passengerButton).setOnClickListener {
            startActivity(
                Intent(this, WebActivity::class.java)
                    .putExtra("url", AppStore.server(this) + "/access.php")
            )
        }
        findViewById<Button>(R.id.driverButton).setOnClickListener {
            // Read on each tap, so a login or logout takes effect without recreating this screen.
            val token = AppStore.token(this)
            startActivity(
                Intent(
                    this,
                    if (token.isBlank()) DriverLoginActivity::class.java else DriverActivity::class.java,
                )
            )
        }
    }
}
