/*
 * Sends requests to the server's v1 mobile endpoints and returns each reply as its HTTP status
 * code paired with the parsed JSON body, or null. conn prepares a connection, postJson adds a
 * UTF-8 JSON body, and read turns any response, success or error, into the pair. Each public
 * method appends its endpoint path to the given base URL and picks GET or POST. Every call blocks
 * until the reply arrives or a 10-second timeout is hit.
 */
package hu.lx7.kaszitaxi

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Vékony HttpURLConnection-alapú kliens a v1 mobil REST API-hoz
 * (nincs külső könyvtár). Minden hívás háttérszálból ajánlott.
 */
object ApiClient {

    /**
     * Opening the connection does not contact the server yet; that happens when the request body
     * or response code is first used. A null or blank token omits the Authorization header, as
     * login and publicOrder rely on.
     */
    private fun conn(url: String, method: String, token: String? = null): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 10000
        c.readTimeout = 10000
        c.setRequestProperty("Accept", "application/json")
        if (!token.isNullOrBlank()) c.setRequestProperty("Authorization", "Bearer $token")
        return c
    }

    private fun read(c: HttpURLConnection): Pair<Int, JSONObject?> {
        val code = c.responseCode
        // For codes outside 2xx, inputStream throws, so the body comes from errorStream, which may
        // be null and then yields empty text.
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        // A blank or non-object body, such as an HTML 502 page, gives null, so callers get (502,
        // null) and must check both parts.
        val json = try { if (text.isNotBlank()) JSONObject(text) else null } catch (e: Exception) { null }
        return code to json
    }

    private fun postJson(url: String, body: JSONObject, token: String? = null): Pair<Int, JSONObject?> {
        val c = conn(url, "POST", token)
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        return read(c)
    }

    /** Bejelentkezés azonosítóval és jelszóval. */
    fun login(base: String, identifier: String, password: String): Pair<Int, JSONObject?> {
        val url = base.trimEnd(*charArrayOf()) + "/api/v1/mobile_login.php"
        return postJson(url, JSONObject().put("identifier", identifier).put("password", password))
    }

    /** Sofőr állapotának lekérése. */
    fun driverState(base: String, token: String): Pair<Int, JSONObject?> {
        val url = base.trimEnd(*charArrayOf()) + "/api/v1/driver_state.php"
        return read(conn(url, "GET", token))
    }

    /** Művelet küldése; az order_id csak pozitív érték esetén kerül a kérésbe. */
    fun action(base: String, token: String, action: String, orderId: Int = 0,
               extra: JSONObject? = null): Pair<Int, JSONObject?> {
        // put returns the same object, so a caller's extra object also gains "action" and possibly
        // "order_id".
        val body = (extra ?: JSONObject()).put("action", action)
        // The default 0 and negative ids leave order_id out entirely.
        if (orderId > 0) body.put("order_id", orderId)
        return postJson(base.trimEnd(*charArrayOf()) + "/api/v1/mobile_action.php", body, token)
    }

    /** GPS-pont feltöltés. accuracy/speed/heading opcionális (null = kihagyás). */
    fun postLocation(base: String, token: String, lat: Double, lng: Double,
                     accuracy: Float?, speed: Float?, bearing: Float?): Pair<Int, JSONObject?> {
        val body = JSONObject().put("lat", lat).put("lng", lng)
        if (accuracy != null) body.put("accuracy", accuracy)
        if (speed != null) body.put("speed", speed)
        // The bearing value is sent under the key "heading".
        if (bearing != null) body.put("heading", bearing)
        return postJson(base.trimEnd(*charArrayOf()) + "/api/v1/location.php", body, token)
    }

    /** Publikus fuvar-lekérdezés — GET ?t=<ride_token> */
    fun publicOrder(base: String, rideToken: String): Pair<Int, JSONObject?> {
        // Encoding keeps characters like & or + in the token from breaking the query string.
        val url = base.trimEnd(*charArrayOf()) +
            "/api/v1/public_order.php?t=" + URLEncoder.encode(rideToken, "UTF-8")
        return read(conn(url, "GET"))
    }
}
