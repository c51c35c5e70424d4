/*
 * Stand-in for sing-box's libbox (io.nekohasekai.libbox), which no registry serves here: only the
 * members that the app calls. Its service reads the configuration it is given, opens the TUN
 * through the platform and runs the default-interface monitor; it carries no traffic.
 */
package io.nekohasekai.libbox

import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

interface PlatformInterface {
    fun openTun(options: TunOptions): Int
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun autoDetectInterfaceControl(fd: Int)
    fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): Int
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun underNetworkExtension(): Boolean
    fun includeAllNetworks(): Boolean
    fun clearDNSCache()
    fun readWIFIState(): WIFIState?
    fun localDNSTransport(): LocalDNSTransport?
    fun useProcFS(): Boolean
    fun sendNotification(notification: Notification)
    fun packageNameByUid(uid: Int): String
    fun uidByPackageName(packageName: String): Int
    fun systemCertificates(): StringIterator
    fun writeLog(message: String)
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean)
}

interface StringIterator {
    fun len(): Int
    fun hasNext(): Boolean
    fun next(): String
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

class NetworkInterface {
    var name = ""
    var index = 0
    var mtu = 0
    var type = 0
    var dnsServer: StringIterator? = null
    var addresses: StringIterator? = null
    var flags = 0
    var metered = false
}

interface LocalDNSTransport

class Notification

class WIFIState

/** The TUN that the configuration's tun inbound asks for; its DNS server is the address after the TUN's own. */
class TunOptions(val mtu: Int, val inet4Address: String, val dnsServerAddress: String)

object Libbox {
    fun newService(configContent: String, platformInterface: PlatformInterface) = BoxService(configContent, platformInterface)
}

class BoxService internal constructor(configContent: String, private val platform: PlatformInterface) {
    private val config = Json.parseToJsonElement(configContent).jsonObject
    private val tun: JsonObject = config["inbounds"]?.jsonArray?.map { it.jsonObject }
        ?.firstOrNull { it["type"]?.jsonPrimitive?.content == "tun" } ?: throw IllegalArgumentException("missing tun inbound")
    private val outbound: JsonObject = config["outbounds"]?.jsonArray?.firstOrNull()?.jsonObject
        ?: throw IllegalArgumentException("missing outbound")
    private val monitor = object : InterfaceUpdateListener {
        override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean) =
            platform.writeLog("default interface $interfaceName, index $interfaceIndex${if (isExpensive) ", metered" else ""}")
    }

    fun start() {
        val address = tun["address"]!!.jsonArray.first().jsonPrimitive.content
        val dns = InetAddress.getByName(address.substringBefore('/')).address.also { it[3] = (it[3] + 1).toByte() }
        platform.openTun(TunOptions(tun["mtu"]?.jsonPrimitive?.int ?: 9000, address, InetAddress.getByAddress(dns).hostAddress!!))
        platform.startDefaultInterfaceMonitor(monitor)
        platform.writeLog("started: ${outbound["type"]?.jsonPrimitive?.content} to ${outbound["server"]?.jsonPrimitive?.content}:${outbound["server_port"]}")
    }

    /**
     * This stub's close only unregisters the interface monitor, whereas libbox's BoxService.close
     * shuts down the running sing-box instance.
     */
    fun close() = platform.closeDefaultInterfaceMonitor(monitor)
}
