/*
 * Keeps the session token, device details, cached sync JSON and backend URL in one private
 * preferences file, each property tied to its own key; setters use apply, so new values are
 * readable at once and reach disk later.
 */
package com.zennerel.firestick

import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences wrapper for auth token + device info. */
class TokenStore(context: Context) {
    /**
     * Every TokenStore uses the same "zennerel" file, so instances see each other's writes.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("zennerel", Context.MODE_PRIVATE)

    /**
     * Assigning null removes the key, and isLoggedIn then reads false.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    var username: String?
        get() = prefs.getString("username", null)
        set(value) = prefs.edit().putString("username", value).apply()

    var deviceName: String?
        get() = prefs.getString("device_name", null)
        set(value) = prefs.edit().putString("device_name", value).apply()

    var isProvisioned: Boolean
        get() = prefs.getBoolean("is_provisioned", false)
        set(value) = prefs.edit().putBoolean("is_provisioned", value).apply()

    var cachedSyncResponseJson: String?
        get() = prefs.getString("cached_sync_response", null)
        set(value) = prefs.edit().putString("cached_sync_response", value).apply()

    var backendUrl: String
        get() {
            val saved = prefs.getString("backend_url", "https://www.signage.example") ?: "https://www.signage.example"
            // An unsaved value falls back to the built-in default, and a saved URL containing this
            // host fragment is also replaced by it, while the stored value stays as it was.
            return if (saved.contains("emergentagent.com")) {
                "https://www.signage.example"
            } else {
                saved
            }
        }
        set(value) = prefs.edit().putString("backend_url", value).apply()

    /**
     * Wipes every key, so backendUrl reverts to its default.
     */
    fun clear() = prefs.edit().clear().apply()
    /**
     * The boot and crash-restart paths use this to choose the player or login screen; a blank
     * token counts as logged out.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()
    /**
     * With no token this gives "Bearer " and an empty credential.
     */
    val bearer: String get() = "Bearer ${token ?: ""}"
}
