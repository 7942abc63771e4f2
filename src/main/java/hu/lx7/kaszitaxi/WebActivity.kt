/*
 * Shows one page of the service's web site, given by the extra "url", with links kept in the app.
 * A passenger's order ends on waiting.php?t=<ride token>; reaching it starts PassengerWatchService.
 */
package hu.lx7.kaszitaxi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat

class WebActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        val web = findViewById<WebView>(R.id.webView)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                val uri = Uri.parse(url)
                val t = uri.getQueryParameter("t")
                if (uri.path.orEmpty().endsWith("/waiting.php") && !t.isNullOrBlank()) {
                    ContextCompat.startForegroundService(
                        this@WebActivity,
                        Intent(this@WebActivity, PassengerWatchService::class.java).putExtra("ride_token", t),
                    )
                }
            }
        }
        web.loadUrl(intent.getStringExtra("url"))
    }
}
