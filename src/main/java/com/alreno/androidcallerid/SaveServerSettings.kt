package com.alreno.androidcallerid

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class SaveServerSettings(
    private val settingsManager: SettingsManager,
    private val context: Context,
    private val ipAddress: MutableState<String>,
    private val port: MutableState<String>
) : Function0<Unit> {
    /**
     * Persists the IP and the port currently held in the field states, then confirms with a toast;
     * a port that is no number is not saved and gives its own toast.
     */
    override fun invoke() {
        settingsManager.setServerIp(ipAddress.value)
        try {
            settingsManager.setServerPort(port.value.toInt())
            Toast.makeText(context, "Server settings saved", Toast.LENGTH_SHORT).show()
        } catch (e: NumberFormatException) {
            Toast.makeText(context, "Invalid port number", Toast.LENGTH_SHORT).show()
        }

    }

}
