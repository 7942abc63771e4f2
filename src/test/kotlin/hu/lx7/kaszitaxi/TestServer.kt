package hu.lx7.kaszitaxi

import android.app.Notification
import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** Answers the app's HTTP calls on localhost by the last part of the path, and records them. */
class TestServer {
    class Call(val path: String, val query: String?, val auth: String?, val body: String)

    val calls = CopyOnWriteArrayList<Call>()
    val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://localhost:${http.address.port}"

    init {
        http.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val path = ex.requestURI.path
            calls += Call(path, ex.requestURI.query, ex.requestHeaders.getFirst("Authorization"), body)
            val (code, text) = answers[path.substringAfterLast('/')] ?: (404 to "{}")
            val bytes = text.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    /** Points the app's `server` preference here. */
    fun use(c: Context) = apply { AppStore.prefs(c).edit().putString("server", url).commit() }

    fun stop() = http.stop(0)
}

/** Runs the main looper until the app's background threads have given [done], for up to 10 s. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** A text of a notification, such as Notification.EXTRA_TITLE. */
fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()
