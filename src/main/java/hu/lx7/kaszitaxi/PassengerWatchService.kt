/*
 * Keeps a passenger informed about one ride by polling its public order state every eight seconds
 * in a foreground service and alerting whenever the status changes. The ride token comes from the
 * start intent or, after a sticky restart, from preferences, and stays saved until the server
 * reports a terminal state. Polling, status tracking and the stop decision all run on one executor
 * thread.
 */
package hu.lx7.kaszitaxi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class PassengerWatchService : Service() {
    private var task: ScheduledFuture<*>? = null
    private val channel = "kaszi_passenger_watch"
    private val alert = "kaszi_passenger_alert"
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var rideToken = ""
    /**
     * Kept only in memory, so after a restart the first poll sets a new baseline without an alert.
     */
    private var lastStatus = ""

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(channel, "Aktív fuvar követése", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(alert, "Utas értesítések", NotificationManager.IMPORTANCE_HIGH))
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent extra wins over the saved token; a null intent from a sticky restart falls
        // back to the saved one.
        rideToken = intent?.getStringExtra("ride_token")?.takeIf { it.isNotBlank() }
            ?: AppStore.prefs(this).getString("watched_ride_token", "").orEmpty()
        if (rideToken.isBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Another ride's last status is no baseline for this one; the reset runs on the poll thread.
        if (AppStore.prefs(this).getString("watched_ride_token", "") != rideToken) executor.execute { lastStatus = "" }
        AppStore.prefs(this).edit().putString("watched_ride_token", rideToken).apply()
        val notification = ongoing("KasziTaxi fuvar követése", "Az app figyeli a sofőr érkezését")
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            // Same id 88 as the notify in handle, so each poll replaces this notification.
            startForeground(88, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(88, notification)
        }
        startPolling()
        return START_STICKY
    }

    private fun startPolling() {
        task?.cancel(true)
        task = executor.scheduleAtFixedRate({
            try {
                val (code, j) = ApiClient.publicOrder(AppStore.server(this), rideToken)
                // Non-2xx answers and missing bodies wait for the next tick; the catch keeps the
                // fixed-rate schedule alive, since a thrown exception would end it.
                if (code !in 200..299 || j == null) return@scheduleAtFixedRate
                handle(j)
            } catch (_: Exception) {
            }
        }, 0, 8, TimeUnit.SECONDS)
    }

    private fun handle(j: JSONObject) {
        val status = j.optString("status")
        val driver = j.optString("driver_name")
        val plate = j.optString("license_plate")
        getSystemService(NotificationManager::class.java).notify(
            88,
            ongoing("KasziTaxi · $status", if (driver.isBlank()) "Sofőrre vár" else "$driver · $plate")
        )
        // No alert for the first status seen; e.g. Elfogadva then Megérkezett alerts once, and
        // repeated Megérkezett polls stay silent.
        if (lastStatus.isNotBlank() && status != lastStatus) notifyStatus(status, driver, plate)
        lastStatus = status
        // Clearing the saved token means a later restart stops at once.
        if (j.optBoolean("terminal", false)) {
            AppStore.prefs(this).edit().remove("watched_ride_token").apply()
            stopSelf()
        }
    }

    private fun webIntent(): PendingIntent {
        val url = AppStore.server(this) + "/waiting.php?t=" + rideToken
        val i = Intent(this, WebActivity::class.java)
            .putExtra("url", url)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Tapping opens the ride's waiting page in WebActivity.
        return PendingIntent.getActivity(this, 88, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun ongoing(title: String, text: String): Notification {
        return NotificationCompat.Builder(this, channel)
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(webIntent())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun notifyStatus(status: String, driver: String, plate: String) {
        val text = when (status) {
            "Elfogadva", "Úton címhez" -> "A sofőr elindult érted. $driver $plate"
            "Megérkezett" -> "A sofőr megérkezett a helyszínre. $driver $plate"
            "Elutasítva", "Lejárt", "Lemondva" -> "A fuvar állapota: $status"
            "Kész" -> "A fuvar befejeződött."
            "Folyamatban" -> "A fuvar elindult."
            else -> "Fuvarállapot: $status"
        }
        val n = NotificationCompat.Builder(this, alert)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("KasziTaxi · $status")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(webIntent())
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // 0x3E7 masks the hash into 0..999, so each status maps to one id from 3000 to 3999 and a
        // repeated status replaces its earlier alert.
        getSystemService(NotificationManager::class.java).notify(3000 + (status.hashCode() and 0x3E7), n)
    }

    override fun onDestroy() {
        // shutdownNow also interrupts a poll in flight.
        task?.cancel(true)
        executor.shutdownNow()
        super.onDestroy()
    }
}
