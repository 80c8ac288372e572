/*
 * Runs in the foreground and listens for phone-state broadcasts only while it is alive. onCreate
 * registers the notification channel, posts the ongoing service notification and registers the
 * receiver, in that order. Each RINGING broadcast with a number is stored in CallRepository, shown
 * as its own notification and sent on an IO coroutine over a new TCP connection to the address in
 * SettingsManager. A failed send becomes an error notification. onDestroy unregisters the receiver
 * and cancels the scope, so later calls are neither recorded nor sent.
 */
package com.alreno.androidcallerid

import android.app.Notification
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that, while it runs, records each ringing call with a number in
 * CallRepository, posts a notification and sends the number as one line to the configured server.
 */
class CallService : Service() {

    companion object {
        private const val TAG = "CallService"
        private const val CHANNEL_ID = "caller_id_service"
        private const val SERVICE_NOTIFICATION_ID = 1
    }

    /**
     * Cancelled in onDestroy; a launch on a cancelled scope never runs its body.
     */
    private val serviceScope = MainScope()
    private val notificationManager by lazy { NotificationManagerCompat.from(this) }
    /**
     * Ids start at 2, so call and error notifications never replace the foreground one (id 1), and
     * each gets its own id. The counter is atomic because notify runs on both the main thread and
     * IO threads.
     */
    private val nextNotificationId = AtomicInteger(SERVICE_NOTIFICATION_ID + 1)

    // The number is only present when READ_CALL_LOG is granted; broadcasts without it are skipped.
    private val phoneStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
            // Only RINGING with a non-empty number counts; OFFHOOK, IDLE and a null or empty
            // number are ignored.
            if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) == TelephonyManager.EXTRA_STATE_RINGING && !number.isNullOrEmpty()) {
                // Recording and notifying come before the network send, so they happen even when
                // the server can't be reached.
                CallRepository.getInstance(applicationContext)
                    .addCallRecord(CallRecord(number, System.currentTimeMillis()))
                notify(getString(R.string.app_title), getString(R.string.incoming_call_notification, number))
                sendNumber(number)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on it.
        notificationManager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(getString(R.string.service_notification_title))
                .build()
        )
        // On Android 14 and later the data-sync type passed here must also be declared for this
        // service in the manifest.
        ServiceCompat.startForeground(
            this,
            SERVICE_NOTIFICATION_ID,
            buildNotification(getString(R.string.service_notification_title), getString(R.string.service_notification), true),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
        ContextCompat.registerReceiver(
            this,
            phoneStateReceiver,
            IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // After this, ringing broadcasts no longer reach the service, so nothing more is recorded.
        unregisterReceiver(phoneStateReceiver)
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun sendNumber(number: String) {
        val settingsManager = SettingsManager.getInstance(applicationContext)
        // The socket calls block, so they run on Dispatchers.IO; on the main thread Android would
        // throw NetworkOnMainThreadException.
        serviceScope.launch(Dispatchers.IO) {
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(settingsManager.getServerIp(), settingsManager.getServerPort()), 5000)
                    // Auto-flush makes println push the buffered line, such as "+15551234" plus a
                    // newline, out before use closes the socket; without it the line could be
                    // lost.
                    PrintWriter(socket.getOutputStream(), true).println(number)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Could not send $number: ${e.message}")
                notify(getString(R.string.error_notification), getString(R.string.connection_error_notification, number))
            }
        }
    }

    private fun notify(title: String, text: String) {
        // Each call takes the next id: 2, 3, 4 and so on.
        notificationManager.notify(nextNotificationId.getAndIncrement(), buildNotification(title, text, false))
    }

    /**
     * ongoing is true only for the foreground service notification, so only that one can't be
     * swiped away.
     */
    private fun buildNotification(title: String, text: String, ongoing: Boolean): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon_24x24)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(ongoing)
            .build()
}
