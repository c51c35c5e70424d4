/*
 * Passes Android's default-network changes on to one libbox InterfaceUpdateListener. Setting
 * listener first unregisters any callback that is still registered. A non-null value then
 * registers a new default-network callback, so setting null stops the reports and a new listener
 * replaces the old one. Each callback event goes through report, which reads listener when the
 * event arrives.
 */
package com.galriria.vpn.core

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import com.galriria.vpn.App
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

/**
 * Watches Android's default network while libbox's [listener] is set, and reports its interface to
 * it whenever the default network or its link changes.
 */
object DefaultNetworkMonitor {

    private var callback: ConnectivityManager.NetworkCallback? = null

    var listener: InterfaceUpdateListener? = null
        set(value) {
            field = value
            // Unregistering before registering keeps at most one callback registered with
            // ConnectivityManager.
            callback?.let { App.connectivity.unregisterNetworkCallback(it) }
            callback = null
            if (value != null) {
                callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) = report(network)
                    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = report(network)
                }.also { App.connectivity.registerDefaultNetworkCallback(it) }
            }
        }

    private fun report(network: Network) {
        val target = listener ?: return
        // An event is dropped silently if the network has no interface name, or if Java finds no
        // interface by that name (getByName returns null or throws).
        val name = App.connectivity.getLinkProperties(network)?.interfaceName ?: return
        val index = runCatching { NetworkInterface.getByName(name) }.getOrNull()?.index ?: return
        val capabilities = App.connectivity.getNetworkCapabilities(network)
        // Missing capabilities also count as metered. For example, a network with only the
        // INTERNET capability is reported as metered (true).
        val metered = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) != true
        target.updateDefaultInterface(name, index, metered)
    }
}
