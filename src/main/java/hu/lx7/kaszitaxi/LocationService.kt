/*
 * Runs a foreground service for a signed-in driver that sends each location fix to the server and
 * polls the driver's state to raise order alerts and refresh its persistent notification. Location
 * uploads and state polls run on one single-thread scheduled executor, so they never overlap. The
 * stored token gates startup and every upload, and a 401 from the poll stops the service.
 * onDestroy undoes what onStartCommand started, including clearing the gps_active flag.
 */
package hu.lx7.kaszitaxi

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class LocationService : Service(), LocationListener {
    private lateinit var lm: LocationManager
    private var pollTask: ScheduledFuture<*>? = null
    private val locationChannel = "kaszi_driver_location"
    private val alertChannel = "kaszi_driver_alerts"
    /**
     * Carries both uploads and polls, one at a time in submission order; shut down in onDestroy
     * and never reused.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Lazy because the service's Context is not usable while field initializers run, only once the
     * service is attached.
     */
    private val prefs by lazy { AppStore.prefs(this) }

    override fun onCreate() {
        super.onCreate()
        createChannels()
        lm = getSystemService(LOCATION_SERVICE) as LocationManager
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no stored token nothing can be sent, so the service ends and asks not to be
        // restarted.
        if (AppStore.token(this).isBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        val notification = ongoing("Háttér GPS aktív", "Pozíció küldése folyamatban")
        // From API 29 a location foreground service must declare its type; id 77 is reused by
        // handleState so its notify calls replace this notification.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            startForeground(
                77,
                notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } else {
            startForeground(77, notification)
        }
        prefs.edit().putBoolean("gps_active", true).apply()
        startLocation()
        startPolling()
        return START_STICKY
    }

    @Suppress("DEPRECATION")
    private fun startLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf()
            return
        }
        // Each provider is requested separately so a missing or failing one does not stop the
        // other: GPS every 10 s or 2 m, network every 15 s or 5 m.
        try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 2f, this) } catch (_: Exception) {}
        try { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15_000L, 5f, this) } catch (_: Exception) {}
    }

    /**
     * Called on the main looper, so server and token are read here and the network post goes to
     * the executor; a failed upload loses that fix.
     */
    override fun onLocationChanged(l: Location) {
        val server = AppStore.server(this)
        val token = AppStore.token(this)
        if (token.isBlank()) return
        executor.execute {
            try {
                ApiClient.postLocation(
                    server,
                    token,
                    l.latitude,
                    l.longitude,
                    if (l.hasAccuracy()) l.accuracy else null,
                    if (l.hasSpeed()) l.speed else null,
                    if (l.hasBearing()) l.bearing else null,
                )
            } catch (_: Exception) {
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { }
    override fun onProviderDisabled(provider: String) { }
    override fun onProviderEnabled(provider: String) { }

    private fun startPolling() {
        // A repeated start cancels the previous schedule so only one poll loop runs.
        pollTask?.cancel(true)
        pollTask = executor.scheduleAtFixedRate({
            // The catch matters because a fixed-rate task that throws is never run again; first
            // run after 2 s, then every 10 s.
            try {
                val (code, j) = ApiClient.driverState(AppStore.server(this), AppStore.token(this))
                if (code == 401) {
                    stopSelf()
                    return@scheduleAtFixedRate
                }
                if (j != null) handleState(j)
            } catch (_: Exception) {
            }
        }, 2, 10, TimeUnit.SECONDS)
    }

    private fun handleState(j: JSONObject) {
        // Only the first pending order counts and its id is persisted, so first id 42 alerts once
        // as notification 1042 and stays silent on later polls and restarts; a missing id reads as
        // 0 and never alerts.
        val pending = j.optJSONArray("pending_orders")
        if (pending != null && pending.length() > 0) {
            val first = pending.optJSONObject(0)
            val id = first?.optInt("id") ?: 0
            val last = prefs.getInt("last_pending_notify", 0)
            if (id > 0 && id != last) {
                prefs.edit().putInt("last_pending_notify", id).apply()
                notifyAlert(id + 1000, "Új KasziTaxi fuvar #$id", "${first.optString("origin_address")} → ${first.optString("destination_address")}")
            }
        }
        // Deduplicated the same way under its own key, offset by 2000, e.g. id 42 becomes 2042.
        val active = j.optJSONObject("active_order")
        if (active != null) {
            val id = active.optInt("id")
            val last = prefs.getInt("last_active_order", 0)
            if (id > 0 && id != last) {
                prefs.edit().putInt("last_active_order", id).apply()
                notifyAlert(id + 2000, "Fuvar hozzád rendelve #$id", "${active.optString("origin_address")} → ${active.optString("destination_address")}")
            }
            // meter_amount in Taxameter mode, fixed_price otherwise, with Hungarian digit
            // grouping, e.g. 12500 shows as 12 500 Ft.
            val isMeter = active.optString("mode") == "Taxameter"
            val amount = active.optInt(if (isMeter) "meter_amount" else "fixed_price")
            val price = NumberFormat.getIntegerInstance(Locale("hu", "HU")).format(amount) + " Ft"
            // Runs on the executor every poll; setOnlyAlertOnce keeps these replacements silent.
            getSystemService(NotificationManager::class.java).notify(
                77,
                ongoing("KasziTaxi · ${active.optString("status")}", "#$id · $price")
            )
        } else {
            getSystemService(NotificationManager::class.java).notify(
                77,
                ongoing("KasziTaxi · háttér GPS", "Pozíció küldése aktív")
            )
        }
    }

    /**
     * One shared request code with FLAG_UPDATE_CURRENT keeps a single PendingIntent, and the flags
     * bring an existing DriverActivity forward.
     */
    private fun openIntent(): PendingIntent {
        val i = Intent(this, DriverActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            this,
            77,
            i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun ongoing(title: String, text: String): Notification {
        return NotificationCompat.Builder(this, locationChannel)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openIntent())
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun notifyAlert(id: Int, title: String, text: String) {
        val n = NotificationCompat.Builder(this, alertChannel)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(openIntent())
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        getSystemService(NotificationManager::class.java).notify(id, n)
    }

    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(locationChannel, "Sofőr háttér GPS", NotificationManager.IMPORTANCE_LOW)
        )
        nm.createNotificationChannel(
            NotificationChannel(alertChannel, "Fuvar értesítések", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /**
     * Stops callbacks and interrupts any running poll or upload before gps_active is cleared.
     */
    override fun onDestroy() {
        try { lm.removeUpdates(this) } catch (_: Exception) {}
        pollTask?.cancel(true)
        executor.shutdownNow()
        prefs.edit().putBoolean("gps_active", false).apply()
        super.onDestroy()
    }
}
