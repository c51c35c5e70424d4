package com.galriria.vpn.ui

import android.net.VpnService
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.galriria.vpn.core.VpnManager
import com.galriria.vpn.data.ServerLocation
import com.galriria.vpn.data.SubscriptionRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The launcher activity: loads the server list, then shows [Root], or [DiagnosticScreen] when no
 * list could be loaded.
 */
class MainActivity : ComponentActivity() {

    private var loadFailure by mutableStateOf<String?>(null)

    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            VpnManager.start(this)
        } else {
            VpnManager.setError("VPN permission was not granted")
            VpnManager.setState(VpnManager.State.Disconnected)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            SubscriptionRepository.load()
                .onSuccess { VpnManager.setServers(it.servers) }
                .onFailure { loadFailure = it.toString() }
        }
        setContent {
            GalririaTheme {
                val failure = loadFailure
                if (failure != null) {
                    DiagnosticScreen("Could not load the server list", failure) { loadFailure = null }
                } else {
                    Root(onConnect = ::connect, onDisconnect = { VpnManager.stop(this) })
                }
            }
        }
    }

    /** Asks for the VPN permission when Android needs it, then starts the VPN. */
    private fun connect() {
        val permission = VpnService.prepare(this)
        if (permission == null) VpnManager.start(this) else vpnPermission.launch(permission)
    }
}

/**
 * Root UI: the home screen plus the server picker sheet, driven by state
 * collected from [VpnManager].
 */
@Composable
private fun Root(onConnect: () -> Unit, onDisconnect: () -> Unit) {
    val state by VpnManager.state.collectAsState()
    val locations by VpnManager.locations.collectAsState()
    val selected by VpnManager.selected.collectAsState()
    val error by VpnManager.lastError.collectAsState()
    val connectedSince by VpnManager.connectedSince.collectAsState()

    // Tick elapsed seconds while connected. Derived from an absolute start mark
    // rather than incremented every second, so it doesn't drift.
    var elapsed by remember { mutableStateOf<Long?>(null) }
    // Keyed on connectedSince, so a new start mark cancels the running loop and starts a fresh
    // one. The loop ends only through that cancellation or when Root leaves composition.
    LaunchedEffect(connectedSince) {
        val since = connectedSince
        if (since == null) {
            elapsed = null
            return@LaunchedEffect
        }
        while (true) {
            // The mark must come from elapsedRealtime for this difference to mean anything.
            // Integer division floors, so 61500 ms reads as 61 seconds.
            elapsed = (SystemClock.elapsedRealtime() - since) / 1000
            delay(1000)
        }
    }

    var showSheet by remember { mutableStateOf(false) }

    HomeScreen(
        state = state,
        server = selected,
        elapsedSeconds = elapsed,
        error = error,
        onToggle = {
            // In any state other than Connected or Disconnected the button does nothing.
            when (state) {
                VpnManager.State.Connected -> onDisconnect()
                VpnManager.State.Disconnected -> onConnect()
                else -> {}
            }
        },
        onPickServer = { showSheet = true },
    )

    // Both picking a server and dismissing close the sheet.
    if (showSheet) {
        ServerSheet(
            locations = locations,
            selectedId = selected?.id,
            onSelect = {
                VpnManager.select(it)
                showSheet = false
            },
            onDismiss = { showSheet = false },
        )
    }
}
