/*
 * Lets the libbox native core query Android and receive default answers for everything it asks the
 * platform. Socket-owner, package and network questions are answered through App.connectivity and
 * App.packageManager, while most other hooks do nothing or return null, false or empty values.
 * getInterfaces walks every known network, turns each into a libbox interface record and hands the
 * list back through small single-pass iterator adapters. The interface monitor only stores or
 * clears a listener on DefaultNetworkMonitor, so DefaultNetworkMonitor is the only place that
 * listener is held.
 */
package com.galriria.vpn.core

import android.net.NetworkCapabilities
import android.os.Build
import android.system.OsConstants
import android.util.Log
import com.galriria.vpn.App
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import io.nekohasekai.libbox.NetworkInterface as LibboxNetworkInterface

/**
 * Bridges libbox native calls back into Android, with default implementations.
 */
interface PlatformProxy : PlatformInterface {

    /**
     * The default throws, so an implementer has to override it before libbox can open a tunnel.
     */
    override fun openTun(options: TunOptions): Int = throw IllegalStateException("openTun not implemented")

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun autoDetectInterfaceControl(fd: Int) {}

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): Int {
        // getConnectionOwnerUid returns -1 when no owner is found; that case becomes an exception,
        // so libbox sees a failure rather than uid -1.
        val uid = App.connectivity.getConnectionOwnerUid(
            ipProtocol,
            InetSocketAddress(sourceAddress, sourcePort),
            InetSocketAddress(destinationAddress, destinationPort),
        )
        if (uid == -1) throw IllegalStateException("connection owner not found")
        return uid
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Only one listener is held; a second start replaces the first.
        DefaultNetworkMonitor.listener = listener
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // The listener is cleared whichever listener is passed in, so closing an older one also
        // drops the current one.
        DefaultNetworkMonitor.listener = null
    }

    override fun getInterfaces(): NetworkInterfaceIterator {
        val interfaces = mutableListOf<LibboxNetworkInterface>()
        // Networks without link properties, capabilities, an interface name or a matching java.net
        // interface are skipped silently, so the result can be empty.
        for (network in App.connectivity.allNetworks) {
            val link = App.connectivity.getLinkProperties(network) ?: continue
            val cap = App.connectivity.getNetworkCapabilities(network) ?: continue
            val iface = link.interfaceName ?: continue
            val ni = runCatching { NetworkInterface.getByName(iface) }.getOrNull() ?: continue
            interfaces.add(
                LibboxNetworkInterface().apply {
                    name = iface
                    index = ni.index
                    // Reading the MTU can throw; if it does, mtu keeps the record's default value.
                    runCatching { mtu = ni.mtu }
                    // libbox interface type codes
                    type = when {
                        // The checks run in order, so a network with both Wi-Fi and cellular
                        // transports reports 0.
                        cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                        cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                        cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                        else -> 3
                    }
                    dnsServer = StringArray(link.dnsServers.mapNotNull { it.hostAddress })
                    addresses = StringArray(ni.interfaceAddresses.map { it.toPrefix() })
                    flags = 0
                    // Up and running come from the INTERNET capability, not the link state; for
                    // example, a Wi-Fi network with internet that supports multicast gets IFF_UP |
                    // IFF_RUNNING | IFF_MULTICAST.
                    if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        flags = flags or (OsConstants.IFF_UP or OsConstants.IFF_RUNNING)
                    }
                    if (ni.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
                    if (ni.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
                    if (ni.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
                    // A network counts as metered unless it carries NOT_METERED.
                    metered = !cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                },
            )
        }
        return InterfaceArray(interfaces.iterator())
    }

    override fun underNetworkExtension() = false

    override fun includeAllNetworks() = false

    override fun clearDNSCache() {}

    override fun readWIFIState(): WIFIState? = null

    override fun localDNSTransport(): LocalDNSTransport? = null

    /** procfs is only used below API 29. */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun sendNotification(notification: Notification) {}

    override fun packageNameByUid(uid: Int): String {
        val pkg = App.packageManager.getPackagesForUid(uid)
        // A shared uid can map to several packages; only the first is returned.
        if (pkg.isNullOrEmpty()) throw IllegalStateException("package not found for uid $uid")
        return pkg[0]
    }

    /**
     * getPackageUid throws NameNotFoundException when the package is not installed.
     */
    override fun uidByPackageName(packageName: String): Int =
        App.packageManager.getPackageUid(packageName, 0)

    /**
     * No system certificates are supplied to libbox.
     */
    override fun systemCertificates(): StringIterator = StringArray(emptyList())

    override fun writeLog(message: String) { Log.d("libbox", message) }

    private fun InterfaceAddress.toPrefix(): String {
        return if (address is Inet6Address) {
            "${Inet6Address.getByAddress(address.address).hostAddress}/$networkPrefixLength"
        } else {
            "${address.hostAddress}/$networkPrefixLength"
        }
    }

    /**
     * len always reports the full count, even after items are consumed; the iterator can be walked
     * only once.
     */
    class StringArray(private val items: List<String>) : StringIterator {
        private val it = items.iterator()
        override fun len(): Int = items.size
        override fun hasNext(): Boolean = it.hasNext()
        override fun next(): String = it.next()
    }

    /**
     * Single-pass: it cannot be rewound or counted.
     */
    private class InterfaceArray(private val it: Iterator<LibboxNetworkInterface>) : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = it.hasNext()
        override fun next(): LibboxNetworkInterface = it.next()
    }
}
