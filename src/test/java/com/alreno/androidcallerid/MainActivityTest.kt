/*
 * Drives MainActivity through Compose and Robolectric, finding nodes by resource text so the
 * checks follow the active language. The tests cover the title and tabs, saving server settings
 * across a restart, the licence exchange with a local socket server, starting and stopping the
 * service with and without permissions, call history order, storage and clearing, the app details
 * screen and switching language. resetSingletons clears the singletons through reflection on their
 * INSTANCE fields, after every test and before each simulated restart, so new instances reread
 * SharedPreferences.
 */
package com.alreno.androidcallerid

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Drops the app's singletons, as a new process would, so each test starts from stored data only. */
internal fun resetSingletons() = listOf(SettingsManager::class.java, CallRepository::class.java, LanguageHelper::class.java)
    .forEach { it.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null) }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val app get() = composeRule.activity.application
    private fun text(id: Int) = composeRule.activity.getString(id)
    private fun node(id: Int) = composeRule.onNodeWithText(text(id))
    /**
     * The settings column scrolls, so a node is first scrolled into view, then clicked.
     */
    private fun clickOn(id: Int) = node(id).performScrollTo().performClick()

    @After
    fun tearDown() = resetSingletons()

    /**
     * The dialog appears only after a socket reply on another thread, so this polls the main
     * looper for up to 30 s and returns whatever dialog is latest by then.
     */
    private fun awaitDialog(): AlertDialog {
        val deadline = System.currentTimeMillis() + 30_000
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * performTextReplacement replaces a field's whole text.
     */
    private fun enterServer(ip: String, port: String) {
        node(R.string.target_ip_address).performTextReplacement(ip)
        node(R.string.target_port).performTextReplacement(port)
        clickOn(R.string.save_configuration)
    }

    @Test
    fun startShowsTitleTabsAndAbout() {
        composeRule.onNodeWithText("Caller ID").assertIsDisplayed()
        node(R.string.version_info).performScrollTo().assertIsDisplayed()
        node(R.string.copyright_info).performScrollTo().assertIsDisplayed()
        node(R.string.tab_call_history).performClick()
        node(R.string.recent_calls).assertIsDisplayed()
        node(R.string.tab_settings).performClick()
        node(R.string.socket_configuration).assertIsDisplayed()
    }

    @Test
    fun serverSettingsAreSavedAndShownAfterRestart() {
        // A non-numeric port must leave the server unconfigured.
        enterServer("127.0.0.1", "abc")
        assertEquals("Invalid port number", ShadowToast.getTextOfLatestToast())
        assertTrue(!SettingsManager.getInstance(app).isServerConfigured())
        enterServer("127.0.0.1", "1")
        assertEquals("Server settings saved", ShadowToast.getTextOfLatestToast())
        // With the singletons dropped, the recreated activity reads its field values from stored
        // settings only.
        resetSingletons()
        composeRule.activityRule.scenario.recreate()
        composeRule.onNodeWithText("127.0.0.1").assertIsDisplayed()
        composeRule.onNodeWithText("1").assertIsDisplayed()
    }

    @Test
    fun licenceRefusalFromServerIsShownVerbatim() {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            var request: String? = null
            // The background thread acts as the server: it reads one request line and answers with
            // one line.
            val serverThread = thread {
                server.accept().use { client ->
                    request = client.getInputStream().bufferedReader().readLine()
                    client.getOutputStream().write("No licence for this device\n".toByteArray())
                }
            }
            enterServer("127.0.0.1", server.localPort.toString())
            val dialog = awaitDialog()
            // Joining makes the thread's write to request visible before it is checked.
            serverThread.join()
            assertTrue(request!!.startsWith("LICENSE^"))
            assertEquals(text(R.string.server_message_title), shadowOf(dialog).title)
            // The reply is shown as the dialog message without its newline.
            assertEquals("No licence for this device", shadowOf(dialog).message)
        }
    }

    @Test
    fun licenceCheckAtStartShowsNoResponseWhenServerClosesSilently() {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            thread { server.accept().use { it.getInputStream().bufferedReader().readLine() } }
            resetSingletons()
            // Settings are stored before recreation, so the check run at start-up finds a
            // configured server.
            SettingsManager.getInstance(app).apply { setServerIp("127.0.0.1"); setServerPort(server.localPort) }
            composeRule.activityRule.scenario.recreate()
            assertEquals(text(R.string.no_server_response_title), shadowOf(awaitDialog()).title)
        }
    }

    @Test
    fun startAndStopServiceWithPermissionsGranted() {
        // With all four granted, the start button starts the service at once instead of asking.
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC
        )
        clickOn(R.string.start_service)
        assertEquals(CallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        clickOn(R.string.stop_service)
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun startServiceWithPermissionsDeniedAsksAndWarns() {
        clickOn(R.string.start_service)
        val request = shadowOf(composeRule.activity).lastRequestedPermission
        composeRule.runOnUiThread {
            // Acts as the user refusing: it delivers DENIED for every requested permission
            // straight to the activity's callback.
            composeRule.activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
            )
        }
        assertEquals(text(R.string.permissions_required), ShadowToast.getTextOfLatestToast())
        // null means no service was started.
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun callHistoryShowsNewestFirstOutlivesRestartAndClears() {
        val repository = CallRepository.getInstance(app)
        repository.addCallRecord(CallRecord("+15551234", 1_000))
        repository.addCallRecord(CallRecord("+15559876", 2_000))
        // A new instance that isn't the singleton reads only SharedPreferences, so equal lists
        // show that both additions were stored.
        assertEquals(repository.callRecords, CallRepository(app).callRecords)
        node(R.string.tab_call_history).performClick()
        // Compares the top edges of the two rows; smaller means higher on screen.
        val top = { number: String -> composeRule.onNodeWithText(number).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("+15559876") < top("+15551234"))
        node(R.string.clear_history).performClick()
        node(R.string.no_call_records).assertIsDisplayed()
        assertEquals(emptyList<CallRecord>(), CallRepository(app).callRecords)
    }

    @Test
    fun openSettingsShowsAppDetails() {
        clickOn(R.string.open_settings)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:com.alreno.androidcallerid"), intent.data)
    }

    @Test
    fun choosingALanguageRecreatesTheScreenInIt() {
        composeRule.onNodeWithText("Türkçe").performScrollTo().performClick()
        assertEquals(text(R.string.language_changed), ShadowToast.getTextOfLatestToast())
        // Advances the main looper clock by 500 ms so tasks posted with a delay up to that can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        composeRule.onNodeWithText("Ayarlar").assertIsDisplayed()
        composeRule.onNodeWithText("Türkçe").performScrollTo().assertIsSelected()
        // LocaleUtils must report the chosen code, "tr".
        assertEquals("tr", LocaleUtils.getLanguage(app))
    }
}
