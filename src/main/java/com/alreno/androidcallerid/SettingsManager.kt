/*
 * Stores the server IP and port in private SharedPreferences and tells registered listeners when a
 * setter actually changes a stored value. Getters always read the preferences, so nothing is
 * cached here, and getInstance gives one shared object per process. isServerConfigured counts a
 * port as set only once one has been stored, because the getter's 0 default can't be told apart
 * from a stored 0.
 */
package com.alreno.androidcallerid

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

/**
 * Keeps the server IP and port across restarts and tells its listeners when either changes.
 */
class SettingsManager(context: Context) {

    interface OnSettingsChangeListener {
        fun onServerSettingsChanged()
    }

    companion object {
        private const val PREFS_NAME = "server_settings"
        private const val KEY_SERVER_IP = "server_ip"
        private const val KEY_SERVER_PORT = "server_port"

        @Volatile
        private var INSTANCE: SettingsManager? = null

        fun getInstance(context: Context): SettingsManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SettingsManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * A plain list: adding the same listener twice makes it run twice, and remove takes out one
     * entry.
     */
    private val listeners = mutableListOf<OnSettingsChangeListener>()

    fun addOnSettingsChangeListener(listener: OnSettingsChangeListener) {
        listeners.add(listener)
    }

    fun removeOnSettingsChangeListener(listener: OnSettingsChangeListener) {
        listeners.remove(listener)
    }

    fun getServerIp(): String = sharedPreferences.getString(KEY_SERVER_IP, "") ?: ""

    fun getServerPort(): Int = sharedPreferences.getInt(KEY_SERVER_PORT, 0)

    fun setServerIp(ip: String) {
        // Saving the same IP twice writes and notifies only once.
        if (ip != getServerIp()) {
            // commit() writes on the calling thread before returning, so listeners see the new
            // value already stored.
            sharedPreferences.edit().putString(KEY_SERVER_IP, ip).commit()
            notifyListeners()
        }
    }

    fun setServerPort(port: Int) {
        // The contains check makes the first save of 0 count as a change, even though it equals
        // the default.
        if (!sharedPreferences.contains(KEY_SERVER_PORT) || port != getServerPort()) {
            sharedPreferences.edit().putInt(KEY_SERVER_PORT, port).commit()
            notifyListeners()
        }
    }

    private fun notifyListeners() {
        // Iterating over a copy lets a listener remove itself during the callback without a
        // ConcurrentModificationException.
        listeners.toList().forEach { it.onServerSettingsChanged() }
    }

    /**
     * Any stored port counts, whatever its value.
     */
    fun isServerConfigured(): Boolean =
        getServerIp().isNotEmpty() && sharedPreferences.contains(KEY_SERVER_PORT)

    // A device without an ANDROID_ID throws here; the licence check then uses its fallback ID.
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
