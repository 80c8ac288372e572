package com.alreno.androidcallerid

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class SaveServerSettings(
    private val settingsManager: SettingsManager,
    private val context: Context,
    private val ipAddress: MutableState<String>
) : Function0<Unit> {
    /**
     * Persists the IP currently held in the field state, then confirms with a toast.
     */
    override fun invoke() {
        settingsManager.setServerIp(ipAddress.value)
        try {
            Toast.makeText(context, "Server settings saved", Toast.LENGTH_SHORT).show()
        } catch (e: NumberFormatException) {
            Toast.makeText(context, "Invalid port number", Toast.LENGTH_SHORT).show()
        }

    }

}
