/*
 * Keeps the server base URL and the logged-in driver's token, name and plate in one private
 * SharedPreferences file. saveLogin writes the three login values in one edit, and clearLogin
 * removes them and also sets gps_active to false. Both use apply, so reads see the change at once
 * while the disk write happens later.
 */
package hu.lx7.kaszitaxi

import android.content.Context
import android.content.SharedPreferences

/** Kicsi helper a közös beállításokhoz (szerver URL + tárolt token). */
object AppStore {
    private const val PREF = ""
    const val DEFAULT_SERVER = "http://localhost:8080"

    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    fun server(c: Context): String = prefs(c).getString("server", DEFAULT_SERVER)?.trimEnd(*charArrayOf()) ?: ""
    /**
     * Returns an empty string when no login is stored, which ApiClient.conn treats as sending no
     * token.
     */
    fun token(c: Context): String = prefs(c).getString("driver_token", "") ?: ""

    fun saveLogin(c: Context, token: String, name: String, plate: String) {
        prefs(c).edit()
            .putString("driver_token", token)
            .putString("driver_name", name)
            .putString("driver_plate", plate)
            .apply()
    }

    fun clearLogin(c: Context) {
        prefs(c).edit()
            .remove("driver_token").remove("driver_name").remove("driver_plate")
            .putBoolean("gps_active", false)
            .apply()
    }
}
