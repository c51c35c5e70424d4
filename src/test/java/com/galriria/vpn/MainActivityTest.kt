/*
 * Robolectric UI tests that drive MainActivity through Compose on a fixed 360x760dp screen. launch
 * clears VpnManager's servers and error, then waits until a location is selected again. awaitState
 * waits on VpnManager's flows before checking the screen. Android does not start the service here.
 * Each test takes the intent MainActivity sent from the shadow application and runs
 * GalririaVpnService itself through Robolectric's service controller, so every state change
 * happens when the test chooses.
 */
package com.galriria.vpn

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.galriria.vpn.core.GalririaVpnService
import com.galriria.vpn.core.VpnManager
import com.galriria.vpn.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Starts MainActivity as Android does, with no choice in memory, and waits for the server list. */
    private fun launch(): ActivityScenario<MainActivity> {
        // VpnManager is a singleton object, so leftovers from an earlier test are cleared here.
        VpnManager.setServers(emptyList())
        VpnManager.setError(null)
        return ActivityScenario.launch(MainActivity::class.java).also {
            // The selection is non-null only after the list has loaded and a location is chosen;
            // the later steps rely on it.
            compose.waitUntil(20_000) { VpnManager.selected.value != null }
        }
    }

    /** Waits for the state (and an error, if given), then for the screen to show them. */
    private fun awaitState(state: VpnManager.State, error: String? = null) {
        // State and error are matched together, so a stale error next to the right state does not
        // pass. An expected null error needs lastError to be cleared.
        compose.waitUntil(10_000) { VpnManager.state.value == state && VpnManager.lastError.value == error }
        compose.waitForIdle()
        if (error != null) compose.onNodeWithText(error).assertIsDisplayed()
    }

    /**
     * Takes the next intent from the shadow application's queue of started services, so two calls
     * return two different starts.
     */
    private fun nextServiceStart(): Intent = shadowOf(App.instance).nextStartedService

    @Test
    fun startShowsTheHomeScreenWithTheChosenServer() {
        launch()
        compose.onNodeWithText("Galriria VPN").assertIsDisplayed()
        compose.onNodeWithContentDescription("Connect or disconnect").assertIsDisplayed()
        compose.onNodeWithText("Not connected").assertIsDisplayed()
        compose.onNodeWithText(VpnManager.selected.value!!.name).assertIsDisplayed()
    }

    @Test
    fun pickingAServerInTheSheetSelectsSavesAndSurvivesARestart() {
        launch().use {
            // Any location other than the current one; first throws if only one location exists.
            val target = VpnManager.locations.value.first { it != VpnManager.selected.value }
            compose.onNodeWithText("Tap to change location").performClick()
            compose.onNodeWithText("Germany  ·  2 locations").assertIsDisplayed()
            compose.onNodeWithText("Netherlands  ·  1 location").assertIsDisplayed()
            compose.onNodeWithContentDescription("Selected").assertIsDisplayed()
            compose.onNodeWithText(target.name).performClick()
            // Picking a server closes the sheet; this waits until the sheet's title has left the
            // semantics tree.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Choose a server").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText(target.name).assertIsDisplayed()
            val prefs = App.instance.getSharedPreferences("galriria", Context.MODE_PRIVATE)
            assertEquals(target.id, prefs.getString("selected_location_id", null))
            it.close()
            // launch clears the in-memory list, so after the restart the name shown can only come
            // from the saved preference.
            launch().use { compose.onNodeWithText(target.name).assertIsDisplayed() }
        }
    }

    @Test
    @Config(shadows = [ShadowTun::class])
    fun powerButtonConnectsThroughTheServiceAndDisconnects() {
        // A null prepare result means VPN permission is already granted, so the click starts the
        // service straight away.
        ShadowVpnService.setPrepareResult(null)
        launch().use {
            val location = VpnManager.selected.value!!
            compose.onNodeWithContentDescription("Connect or disconnect").performClick()
            // The click sets Connecting on its own, before any service code runs.
            assertEquals(VpnManager.State.Connecting, VpnManager.state.value)
            val start = nextServiceStart()
            assertEquals("com.galriria.vpn.START", start.action)
            // Runs onStartCommand with the START intent: flags 0, startId 1.
            val service = Robolectric.buildService(GalririaVpnService::class.java, start).create().startCommand(0, 1)
            awaitState(VpnManager.State.Connected)
            assertNotNull(shadowOf(service.get()).lastForegroundNotification)
            val notification = shadowOf(App.instance.getSystemService(NotificationManager::class.java)).getNotification(1)
            assertEquals("Connected", shadowOf(notification).contentTitle)
            val log = ShadowLog.getLogsForTag("libbox").map { it.msg }
            // BoxService's writeLog output is read from the "libbox" log tag. It shows that the
            // configuration's VLESS outbound received the selected endpoint and port.
            assertTrue(log.toString(), "started: vless to ${location.endpoint}:${location.config.port}" in log)
            compose.onNodeWithText("Connected").assertIsDisplayed()
            compose.onNodeWithText("00:0", substring = true).assertIsDisplayed()

            compose.onNodeWithContentDescription("Connect or disconnect").performClick()
            assertEquals(VpnManager.State.Stopping, VpnManager.state.value)
            val stop = nextServiceStart()
            assertEquals("com.galriria.vpn.STOP", stop.action)
            // The same service instance handles STOP, so stop closes the box and tun that this
            // instance opened.
            service.withIntent(stop).startCommand(0, 2)
            awaitState(VpnManager.State.Disconnected)
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            compose.onNodeWithText("Not connected").assertIsDisplayed()
            assertEquals(0, compose.onAllNodesWithText("00:0", substring = true).fetchSemanticsNodes().size)

            // Android revoking the VPN stops it the same way.
            service.withIntent(start).startCommand(0, 3)
            awaitState(VpnManager.State.Connected)
            service.get().onRevoke()
            // onRevoke stops synchronously, so the state is checked without waiting.
            assertEquals(VpnManager.State.Disconnected, VpnManager.state.value)
            assertTrue(shadowOf(service.get()).isForegroundStopped)
        }
    }

    @Test
    fun failedConnectionsStayDisconnectedWithTheReasonShown() {
        // Without the TUN stand-in, establish() gives no interface.
        ShadowVpnService.setPrepareResult(null)
        launch().use {
            compose.onNodeWithContentDescription("Connect or disconnect").performClick()
            // Without ShadowTun, openTun throws; start's failure path then sets the error and
            // stops.
            Robolectric.buildService(GalririaVpnService::class.java, nextServiceStart()).create().startCommand(0, 1)
            awaitState(VpnManager.State.Disconnected, "The VPN interface could not be established")
        }
        // A refused VPN permission.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        launch().use { scenario ->
            compose.onNodeWithContentDescription("Connect or disconnect").performClick()
            scenario.onActivity {
                val request = shadowOf(it).nextStartedActivityForResult
                // RESULT_CANCELED is delivered to the activity's pending VPN permission request.
                shadowOf(it).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
            }
            awaitState(VpnManager.State.Disconnected, "VPN permission was not granted")
        }
        // No server to connect to.
        ShadowVpnService.setPrepareResult(null)
        launch().use {
            // Emptying the list after launch leaves no selection, so the click reports the error
            // without starting the service.
            VpnManager.setServers(emptyList())
            compose.onNodeWithContentDescription("Connect or disconnect").performClick()
            awaitState(VpnManager.State.Disconnected, "No server available")
        }
    }
}
