/*
 * Holds the VPN screen state as StateFlows: connection state, last error, the flattened location
 * list, the selected location and the connect time. setServers rebuilds the list and restores the
 * selection from memory or stored preferences. start picks a target, marks Connecting and sends a
 * start intent to GalririaVpnService, while stop marks Stopping and sends a stop intent. setState
 * keeps connectedSince in step with each state change.
 */
package com.galriria.vpn.core

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.galriria.vpn.App
import com.galriria.vpn.data.ServerConfig
import com.galriria.vpn.data.ServerLocation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** App-wide VPN state. Process-lifetime singleton. */
object VpnManager {
    enum class State { Disconnected, Connecting, Connected, Stopping }

    private const val PREFS = "galriria"
    private const val KEY_SELECTED = "selected_location_id"

    private val _state = MutableStateFlow(State.Disconnected)
    val state: StateFlow<State> = _state.asStateFlow()

    /** Last human-readable connection failure. */
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private val _locations = MutableStateFlow<List<ServerLocation>>(emptyList())
    val locations: StateFlow<List<ServerLocation>> = _locations.asStateFlow()

    private val _selected = MutableStateFlow<ServerLocation?>(null)
    val selected: StateFlow<ServerLocation?> = _selected.asStateFlow()

    /**
     * Milliseconds from SystemClock.elapsedRealtime, so wall-clock changes don't affect it.
     */
    private val _connectedSince = MutableStateFlow<Long?>(null)
    val connectedSince: StateFlow<Long?> = _connectedSince.asStateFlow()

    private val prefs get() = App.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun setServers(configs: List<ServerConfig>) {
        val all = configs.flatMap { it.toLocations() }
        _locations.value = all
        // The in-memory selection wins over the stored id; if neither matches a new location, one
        // is picked at random, or null when the list is empty.
        val keep = _selected.value?.id ?: prefs.getString(KEY_SELECTED, null)
        _selected.value = all.firstOrNull { it.id == keep } ?: all.randomOrNull()
    }

    fun select(location: ServerLocation) {
        _selected.value = location
        // apply() writes to disk asynchronously.
        prefs.edit().putString(KEY_SELECTED, location.id).apply()
    }

    fun setState(state: State) {
        _state.value = state
        _connectedSince.value = when (state) {
            // Every Connected call resets the time, even when already connected; Connecting and
            // Stopping keep the old value.
            State.Connected -> SystemClock.elapsedRealtime()
            State.Disconnected -> null
            else -> _connectedSince.value
        }
    }

    fun setError(message: String?) { _lastError.value = message }

    fun start(context: Context) {
        // A random fallback is kept in memory only, because select() is not called, so it is not
        // saved.
        val target = _selected.value ?: _locations.value.randomOrNull()
        if (target == null) {
            setError("No server available")
            setState(State.Disconnected); return
        }
        _selected.value = target
        setError(null)
        setState(State.Connecting)
        val intent = Intent(context, GalririaVpnService::class.java).setAction(GalririaVpnService.ACTION_START)
        // On API 26 and later, the service must call startForeground soon after this or the system
        // stops it.
        ContextCompat.startForegroundService(context, intent)
    }

    fun stop(context: Context) {
        // Only Stopping is set here; Disconnected has to come from a later setState call.
        setState(State.Stopping)
        val intent = Intent(context, GalririaVpnService::class.java).setAction(GalririaVpnService.ACTION_STOP)
        context.startService(intent)
    }
}
