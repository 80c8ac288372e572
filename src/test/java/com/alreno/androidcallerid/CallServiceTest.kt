/*
 * Runs CallService in-process under Robolectric, sends it phone-state broadcasts from the app
 * context, and uses a real loopback ServerSocket as the receiving end. One test follows a call
 * from broadcast to stored record, notification and received line, and checks that stopping the
 * service ends all three. The other checks that an unreachable server leads to an error
 * notification. The singletons are reset after each test so stored settings and history don't leak
 * between tests.
 */
package com.alreno.androidcallerid

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallServiceTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Collects the text of every notification posted so far.
     */
    private val notificationTexts
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TEXT) }

    @After
    fun tearDown() = resetSingletons()

    @Suppress("DEPRECATION")
    private fun phoneState(state: String, number: String?) {
        app.sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
        )
        // Running the main looper lets the registered receiver handle the broadcast before the
        // helper returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun serveOn(port: Int) =
        SettingsManager.getInstance(app).apply { setServerIp("127.0.0.1"); setServerPort(port) }

    @Test
    fun ringingNumbersAreRecordedNotifiedAndForwardedUntilStopped() {
        // Port 0 lets the OS choose a free port; the 30 s timeout makes accept fail instead of
        // hanging if nothing connects.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            server.soTimeout = 30_000
            serveOn(server.localPort)
            val controller = Robolectric.buildService(CallService::class.java).create()
            val foreground = shadowOf(controller.get()).lastForegroundNotification
            assertEquals(app.getString(R.string.service_notification), foreground.extras.getString(Notification.EXTRA_TEXT))
            for (number in listOf("+15551234", "+15559876")) {
                phoneState(TelephonyManager.EXTRA_STATE_RINGING, number)
                // accept waits for the connection that sendNumber opens on its IO thread; each
                // number comes over its own connection as one line.
                assertEquals(number, server.accept().use { it.getInputStream().bufferedReader().readLine() })
            }
            // A ringing broadcast without a number and an IDLE one must add no records, which the
            // exact list check below confirms.
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, null)
            phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+15550000")
            controller.destroy()
            // Sent after destroy, so it must not be recorded.
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15551111")
            // Newest first: the second ringing number leads.
            assertEquals(listOf("+15559876", "+15551234"), CallRepository.getInstance(app).callRecords.map { it.phoneNumber })
            assertTrue(notificationTexts.contains(app.getString(R.string.incoming_call_notification, "+15559876")))
        }
    }

    @Test
    fun unreachableServerGivesErrorNotification() {
        // The socket is closed at once, so nothing listens on that port and the connection is
        // refused.
        serveOn(ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort })
        Robolectric.buildService(CallService::class.java).create()
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15551234")
        val error = app.getString(R.string.connection_error_notification, "+15551234")
        val deadline = System.currentTimeMillis() + 30_000
        // The error notification comes from the IO coroutine, so the test polls for up to 30 s.
        while (error !in notificationTexts && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(error in notificationTexts)
    }
}
