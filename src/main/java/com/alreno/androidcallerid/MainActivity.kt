/*
 * Hosts the Compose caller-ID screen, applies the saved language before the activity is created,
 * starts or stops CallService once runtime permissions are in place, and runs a socket license
 * check against a configured server. onCreate gets the shared repository and settings manager,
 * registers this activity as a settings listener, runs a first license check when a server is
 * configured, and wires each UI callback to the matching handler. checkLicense works on the IO
 * dispatcher: it sends one line, reads one reply line, then switches to Main to show the result in
 * a dialog. onDestroy cancels the coroutine scope and unregisters the listener, while
 * onServerSettingsChanged repeats the check whenever server settings change.
 */
package com.alreno.androidcallerid

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.alreno.androidcallerid.ui.theme.AndroidCallerIdTheme
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements the settings listener so that edits to server settings trigger a new license check;
 * registration happens in onCreate and removal in onDestroy.
 */
class MainActivity : ComponentActivity(), SettingsManager.OnSettingsChangeListener {

    /**
     * Assigned in onCreate, so reading it before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var callRepository: CallRepository
    /**
     * Also assigned in onCreate; onDestroy reads it to unregister, so it depends on onCreate
     * having run.
     */
    private lateinit var settingsManager: SettingsManager

    // Language state
    internal var currentLanguageCode = "en"

    // Defines permissions based on SDK level, added FOREGROUND_SERVICE_DATA_SYNC for Android U+
    private val requiredPermissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14 (API 34)
            // Only entries still missing are ever requested, since checkAndRequestPermissions
            // filters this array first.
            arrayOf(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13 (API 33)
            // POST_NOTIFICATIONS only exists from API 33 on, so older builds never ask for it.
            arrayOf(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.POST_NOTIFICATIONS
            )
        } else { // Lower versions
            arrayOf(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG
            )
        }

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionsMap ->
            if (permissionsMap.values.all { it }) {
                // The service starts only when every requested entry came back true; one denial
                // leads to the warning toast instead.
                startCallerIdService()
                Toast.makeText(
                    this,
                    getString(R.string.all_permissions_granted),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.permissions_required),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    // For coroutines to handle socket operations off the main thread
    private val mainScope = MainScope()

    /**
     * Attach base context with the correct locale before the activity is created
     */
    override fun attachBaseContext(newBase: Context) {
        // The context returned by LocaleUtils.setLocale becomes the activity's base, so every
        // getString call in this class resolves through it.
        val language = LocaleUtils.getLanguage(newBase)
        val context = LocaleUtils.setLocale(newBase, language)
        super.attachBaseContext(context)
    }

    companion object {
        /**
         * Tag used for every Log call in this class.
         */
        private const val TAG = "MainActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Scaffold's innerPadding below keeps content clear of the system bars that
        // edge-to-edge drawing overlaps.
        enableEdgeToEdge()

        // Initialize language state
        currentLanguageCode = LocaleUtils.getLanguage(this)

        // Initialize the repository with application context for persistent data access
        callRepository = CallRepository.getInstance(applicationContext)

        // Initialize SettingsManager with application context and register listener
        settingsManager = SettingsManager.getInstance(applicationContext)
        // Paired with removeOnSettingsChangeListener in onDestroy, so the manager stops calling
        // back into this activity once it is destroyed.
        settingsManager.addOnSettingsChangeListener(this)

        // Perform initial license check if server is configured
        // This will run on app launch if settings are already present.
        if (settingsManager.isServerConfigured()) {
            // This runs on every onCreate, including the one after recreate() on a language
            // change, so the license dialog can appear again then.
            checkLicense()
        }

        // currentLanguageCode is read once here; a new language reaches the UI only through the
        // recreate() below, which runs onCreate again.
        setContent {
            // Always light theme with default colors (no dynamic colors)
            AndroidCallerIdTheme(
                darkTheme = false,
                dynamicColor = false
            ) {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    CallerIdApp(
                        modifier = Modifier.padding(innerPadding),
                        callRepository = callRepository,
                        onRequestPermissions = { checkAndRequestPermissions() },
                        onStopService = { stopCallerIdService() },
                        onOpenAppSettings = { openAppSettings() },
                        onClearCallHistory = {
                            callRepository.clearCallRecords()
                            Toast.makeText(
                                this,
                                getString(R.string.call_history_cleared),
                                Toast.LENGTH_SHORT
                            ).show()
                        },
                        currentLanguage = currentLanguageCode,
                        onLanguageChange = { languageCode ->
                            if (languageCode != currentLanguageCode) {
                                // Change language
                                LocaleUtils.setLocale(this, languageCode)

                                // Show confirmation
                                Toast.makeText(
                                    this,
                                    getString(R.string.language_changed),
                                    Toast.LENGTH_SHORT
                                ).show()

                                // Recreate activity after a short delay to apply language changes
                                Handler(mainLooper).postDelayed({
                                    // Recreating runs attachBaseContext and onCreate again, so the
                                    // newly stored language is loaded and used for resources.
                                    recreate()
                                }, 500)
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Checks required permissions and requests them if not granted.
     */
    fun checkAndRequestPermissions() {
        // Example: on API 33 with only READ_PHONE_STATE granted, this yields [READ_CALL_LOG,
        // POST_NOTIFICATIONS].
        val permissionsToRequest = requiredPermissions.filter { permission ->
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()

        // When nothing is missing, the service starts at once with no permission toast; only the
        // service-started toast appears.
        if (permissionsToRequest.isEmpty()) {
            startCallerIdService()
        } else {
            // The outcome comes back through requestPermissionLauncher's callback, which decides
            // whether to start the service.
            requestPermissionLauncher.launch(permissionsToRequest)
        }
    }

    /**
     * Starts the CallService as a foreground service.
     * For Android O+ uses startForegroundService, else regular startService.
     */
    private fun startCallerIdService() {
        // Explicit intent targeting CallService within this app.
        val serviceIntent = Intent(this, CallService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started this way must call startForeground within the platform's short
            // time limit, or the system stops it.
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
        // Shown whenever the start call returns, whether or not the service later enters the
        // foreground.
        Toast.makeText(this, getString(R.string.service_started), Toast.LENGTH_SHORT).show()
    }

    /**
     * Stops the CallService.
     */
    fun stopCallerIdService() {
        val serviceIntent = Intent(this, CallService::class.java)
        // The boolean result is ignored, so the toast appears even if the service was not running.
        stopService(serviceIntent)
        Toast.makeText(this, getString(R.string.service_stopped), Toast.LENGTH_SHORT).show()
    }

    /**
     * Opens the app settings screen for the application.
     */
    fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // Builds a "package:" URI so the details screen opens for this app.
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * Checks the license status from the server.
     * Connects to the server and sends the device ID.
     */
    private fun checkLicense() {
        // Each call launches an independent coroutine, so quick successive settings changes can
        // run several checks at the same time, each with its own socket.
        mainScope.launch(Dispatchers.IO) { // Perform network operations on IO dispatcher
            var socket: Socket? = null
            try {
                // A failure here does not stop the check; the fallback ID is sent instead.
                val deviceId = try {
                    settingsManager.getDeviceId(applicationContext)
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting device ID: ${e.message}")
                    "unknown_device" // Fallback ID
                }

                // Failures reading the IP or port end the check silently, with no dialog; finally
                // still runs, with socket still null.
                val serverIp = try {
                    settingsManager.getServerIp()
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting server IP: ${e.message}")
                    return@launch
                }

                val serverPort = try {
                    settingsManager.getServerPort()
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting server port: ${e.message}")
                    return@launch
                }

                Log.d(TAG, "Performing license check to $serverIp:$serverPort")

                // Created outside the inner try so the outer finally can close it on every later
                // path, including the early return when the output stream fails.
                socket = Socket()
                // A port outside 0–65535, e.g. 70000, throws IllegalArgumentException here; the
                // catch below only logs it.
                val address = InetSocketAddress(serverIp, serverPort)
                try {
                    // Connect failures, including the 5000 ms timeout, are IOExceptions caught
                    // further down and only logged, so the user sees no dialog.
                    socket.connect(address, 5000) // 5-second timeout for connect

                    Log.d(TAG, "Socket connected for license check")

                    // Send the license check command and device ID with newline delimiter
                    val writer = try {
                        // autoFlush is true, so println below pushes the line out immediately.
                        PrintWriter(socket.getOutputStream(), true)
                    } catch (e: IOException) {
                        Log.e(TAG, "Error getting output stream: ${e.message}")
                        return@launch
                    }
                    // For device ID "abc" the line sent is "LICENSE^abc" followed by a newline.
                    val dataToSend = "LICENSE^$deviceId"
                    writer.println(dataToSend) // println adds newline
                    Log.d(TAG, "Sent license check data: '$dataToSend' with length ${dataToSend.length}")

                    // Read the server response with newline delimiter
                    try {
                        // Set before reading, so readLine throws SocketTimeoutException if no full
                        // line arrives within 10000 ms.
                        socket.soTimeout = 10000 // 10-second timeout for read
                        val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
                        // Only the first line is read; readLine returns null when the server
                        // closes the stream without sending one.
                        val response = reader.readLine()
                        Log.d(TAG, "Received license check response: '$response'")

                        // Dialogs must be built on the main thread, hence the switch before
                        // showing any result.
                        withContext(Dispatchers.Main) { // Switch to Main dispatcher for UI updates
                            when {
                                // Exact, case-sensitive match: "ok" or "OK " fall to the else
                                // branch and are shown as a server message.
                                response == "OK" -> {
                                    showLicenseDialog(
                                        getString(R.string.license_valid_title),
                                        getString(R.string.license_valid_message)
                                    )
                                }
                                response == null -> {
                                    // Server closed the connection without a response
                                    showLicenseDialog(
                                        getString(R.string.no_server_response_title),
                                        getString(R.string.no_server_response_message)
                                    )
                                }
                                else -> { // Any other non-null response
                                    // Any other reply text is shown verbatim as the dialog
                                    // message.
                                    showLicenseDialog(getString(R.string.server_message_title), response)
                                }
                            }
                        }
                    } catch (e: SocketTimeoutException) {
                        // SocketTimeoutException extends IOException, so it has to be caught
                        // before the IOException handler to get the timeout dialog.
                        Log.e(TAG, "Socket timeout while waiting for response: ${e.message}")
                        withContext(Dispatchers.Main) {
                            showLicenseDialog(
                                getString(R.string.timeout_title),
                                getString(R.string.timeout_message)
                            )
                        }
                    } catch (e: IOException) {
                        Log.e(TAG, "Error reading server response: ${e.message}")
                        withContext(Dispatchers.Main) {
                            // When the exception has no message, toString() on null yields the
                            // text "null".
                            showLicenseDialog(getString(R.string.connection_error_title), e.message.toString())
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Unexpected error reading response: ${e.message}")
                        withContext(Dispatchers.Main) {
                            showLicenseDialog(getString(R.string.unknown_error_title), e.message ?: "")
                        }
                    }
                } catch (e: IOException) {
                    // Connect-stage failures end here with a log entry only; no dialog is shown.
                    Log.e(TAG, "License check socket connection error: ${e.message}")
                } catch (e: SecurityException) {
                    Log.e(TAG, "Security error during license check: ${e.message}")
                } catch (e: IllegalArgumentException) {
                    Log.e(TAG, "Invalid argument during license check: ${e.message}")
                } catch (e: Exception) {
                    Log.e(TAG, "Unexpected error during license check: ${e.message}")
                }
            } catch (e: Exception) {
                // Catches anything thrown outside the inner try, e.g. from Socket() or an
                // exception escaping a catch block.
                Log.e(TAG, "General license check error: ${e.message}")
            } finally {
                try {
                    // Closing here covers normal completion and every error path once the socket
                    // exists.
                    socket?.close()
                } catch (e: IOException) {
                    Log.e(TAG, "Error closing socket: ${e.message}")
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, withContext calls in any check still running throw CancellationException
        // instead of switching to Main, so no dialog is shown on the destroyed activity.
        mainScope.cancel() // Cancel all coroutines associated with this scope
        // Unregister listener
        settingsManager.removeOnSettingsChangeListener(this)
    }

    // SettingsManager.OnSettingsChangeListener implementation
    override fun onServerSettingsChanged() {
        // When server settings change, re-check the license
        if (settingsManager.isServerConfigured()) { // Ensure settings are valid before checking
            Log.d(TAG, "Server settings changed, performing license check")
            // checkLicense only launches a coroutine and returns at once, so this callback does
            // not block.
            checkLicense()
        }
    }

    /**
     * Must be called on the main thread; every caller in this class reaches it inside
     * withContext(Dispatchers.Main).
     */
    fun showLicenseDialog(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.dialog_ok)) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }
}
