/*
 * Calls the service's PlatformProxy methods directly, against Robolectric's ConnectivityManager
 * and PackageManager shadows, with no libbox service running. network registers a connected
 * Ethernet network with a chosen interface name and only the INTERNET capability. Because
 * NOT_METERED is absent, every report from such a network says metered. The interface index and
 * addresses come from the real Java NetworkInterface of the machine running the test.
 */
package com.galriria.vpn

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.system.OsConstants
import com.galriria.vpn.core.GalririaVpnService
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** PlatformProxy's calls, made on the service as libbox makes them. */
@RunWith(RobolectricTestRunner::class)
class PlatformBridgeTest {
    /**
     * Created but never started: only its methods are called.
     */
    private val service = Robolectric.buildService(GalririaVpnService::class.java).create().get()
    private val connectivity = shadowOf(App.connectivity)

    private fun network(id: Int, name: String): Network {
        val network = ShadowNetwork.newInstance(id)
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED)
        connectivity.addNetwork(network, info)
        connectivity.setLinkProperties(network, LinkProperties().apply { interfaceName = name })
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        connectivity.setNetworkCapabilities(network, capabilities)
        return network
    }

    @Test
    fun defaultInterfaceMonitorReportsTheDefaultNetworkUntilClosed() {
        val reports = mutableListOf<String>()
        val listener = object : InterfaceUpdateListener {
            override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean) {
                reports += "$interfaceName $interfaceIndex $isExpensive"
            }
        }
        val lo = network(40, "lo")
        service.startDefaultInterfaceMonitor(listener)
        // The test delivers onAvailable by hand to each registered callback.
        connectivity.networkCallbacks.forEach { it.onAvailable(lo) }
        // The expected index is read from the host's own "lo"; true is the metered flag.
        assertEquals(listOf("lo ${NetworkInterface.getByName("lo").index} true"), reports)

        service.closeDefaultInterfaceMonitor(listener)
        // Closing the monitor unregisters its callback, leaving none registered.
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun interfacesListNetworksWithARealInterfaceAndSkipOthers() {
        network(41, "lo")
        network(42, "missing0")
        // generateSequence drains the libbox-style iterator into a list until hasNext is false.
        val found = service.getInterfaces().let { generateSequence { if (it.hasNext()) it.next() else null }.toList() }
        // "missing0" is skipped because Java has no interface by that name.
        assertEquals(listOf("lo"), found.map { it.name })
        val lo = found.single()
        assertEquals(NetworkInterface.getByName("lo").index, lo.index)
        assertEquals(2, lo.type)
        // Addresses are CIDR strings; the lambda reads the same iterator until it runs out.
        assertTrue(generateSequence { lo.addresses!!.takeIf { it.hasNext() }?.next() }.toList().contains("127.0.0.1/8"))
        val expected = OsConstants.IFF_UP or OsConstants.IFF_RUNNING or OsConstants.IFF_LOOPBACK
        // Masking ignores any other flags that the host's lo carries.
        assertEquals(expected, lo.flags and expected)
    }

    @Test
    fun packageNamesMapToUidsAndAnUnknownUidIsAnError() {
        shadowOf(App.packageManager).setPackagesForUid(10_123, "org.example.browser")
        assertEquals("org.example.browser", service.packageNameByUid(10_123))
        // An unknown uid throws rather than returning an empty name.
        assertThrows(IllegalStateException::class.java) { service.packageNameByUid(10_999) }
    }
}
