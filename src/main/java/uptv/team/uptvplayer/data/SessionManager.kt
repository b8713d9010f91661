/*
 * Wraps one private SharedPreferences file, "UptvSession", with a getter and a setter per key.
 * Every write uses apply, so the in-memory values change at once and reach disk in the background.
 * Keys that were never written read as defaults: adult content hidden, the last-channel, VLC and
 * clock switches off, and the language empty.
 */
package uptv.team.uptvplayer.data

import android.content.Context
import java.util.UUID

/**
 * The saved account, device id, language and the switches of the Settings screen.
 */
class SessionManager(context: Context) {

    private val prefs = context.getSharedPreferences("UptvSession", Context.MODE_PRIVATE)

    fun saveAuth(username: String, password: String) {
        prefs.edit().putString("username", username).putString("password", password).apply()
    }

    /**
     * Both getters return null before saveAuth has run and after clearSession.
     */
    fun getUsername(): String? = prefs.getString("username", null)

    fun getPassword(): String? = prefs.getString("password", null)

    /**
     * Logout forgets the account only; the device id and the settings stay.
     */
    fun clearSession() {
        prefs.edit().remove("username").remove("password").apply()
    }

    /**
     * The id is created once as a random UUID and stored. Every later call returns that stored
     * value instead of making a new one.
     */
    fun getDeviceId(): String {
        prefs.getString("device_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", id).apply()
        return id
    }

    /**
     * Returns "" when no language has been saved. The elvis operator covers the nullable String
     * that getString is declared to return.
     */
    fun getLanguage(): String = prefs.getString("language", "") ?: ""

    fun saveLanguage(language: String) {
        prefs.edit().putString("language", language).apply()
    }

    fun isAdultContentHidden() = prefs.getBoolean("adult_hidden", true)

    fun setAdultContentHidden(hidden: Boolean) {
        prefs.edit().putBoolean("adult_hidden", hidden).apply()
    }

    /**
     * The parental-control PIN starts as 1122 on every install until the user changes it.
     */
    fun getParentalPin(): String = prefs.getString("parental_pin", "1122") ?: "1122"

    fun setParentalPin(pin: String) {
        prefs.edit().putString("parental_pin", pin).apply()
    }

    fun isPlayLastChannelOnStart() = prefs.getBoolean("play_last_channel", false)

    fun setPlayLastChannelOnStart(enabled: Boolean) {
        prefs.edit().putBoolean("play_last_channel", enabled).apply()
    }

    fun isVlcEnabled() = prefs.getBoolean("vlc_enabled", false)

    fun setVlcEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("vlc_enabled", enabled).apply()
    }

    fun isClockVisible() = prefs.getBoolean("clock_visible", false)

    fun setClockVisible(visible: Boolean) {
        prefs.edit().putBoolean("clock_visible", visible).apply()
    }
}
