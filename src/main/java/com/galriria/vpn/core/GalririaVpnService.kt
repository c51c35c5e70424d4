/*
 * Runs the VPN as a foreground service controlled by START and STOP intents. start posts a
 * "connecting" notification. On an IO coroutine it then builds a sing-box JSON configuration for
 * VpnManager's selected location and starts a libbox service with this class as its platform.
 * libbox calls back into openTun, which establishes the Android VPN interface and keeps its
 * descriptor in tun so that stop can close it. start reports its outcome to VpnManager. stop runs
 * on the STOP intent, on a failed start and on revocation; it closes box and tun, leaves the
 * foreground and sets Disconnected.
 */
package com.galriria.vpn.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.galriria.vpn.R
import com.galriria.vpn.data.ServerLocation
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.TunOptions
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The VPN: runs libbox on the selected location, with this service as its [PlatformProxy]. */
class GalririaVpnService : VpnService(), PlatformProxy {

    /**
     * Assigned only after libbox's start has returned, so it stays null during the start itself.
     */
    private var box: BoxService? = null
    /**
     * Set by openTun while box starts; closed and cleared by stop.
     */
    private var tun: ParcelFileDescriptor? = null
    private val notifications get() = getSystemService(NotificationManager::class.java)!!

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing.
        when (intent?.action) {
            ACTION_START -> start()
            ACTION_STOP -> stop()
        }
        // NOT_STICKY: a service the system has killed is not recreated just to receive a null
        // intent.
        return START_NOT_STICKY
    }

    override fun onRevoke() = stop()

    private fun start() {
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW),
        )
        // Foreground is entered before the coroutine launches, so the "connecting" notification
        // shows for the whole attempt.
        startForeground(NOTIFICATION_ID, notification(R.string.status_connecting))
        // Read on the calling thread before launch. A null value makes error() throw inside
        // runCatching, so it reaches onFailure as "No server selected".
        val location = VpnManager.selected.value
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                // libbox calls openTun back on this service while starting. If the interface
                // cannot be established, that shows up here as a failure, with openTun's message.
                box = Libbox.newService(singBoxConfig(location ?: error("No server selected")), this@GalririaVpnService)
                    .also { it.start() }
            }.onSuccess {
                notifications.notify(NOTIFICATION_ID, notification(R.string.status_connected))
                VpnManager.setState(VpnManager.State.Connected)
            }.onFailure {
                // Exceptions without a message fall back to their toString, so some error text is
                // always set.
                VpnManager.setError(it.message ?: it.toString())
                stop()
            }
        }
    }

    private fun stop() {
        // Each close is wrapped on its own, so a failing close still lets the rest of the teardown
        // and the Disconnected state happen.
        runCatching { box?.close() }
        box = null
        runCatching { tun?.close() }
        tun = null
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification away.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        VpnManager.setState(VpnManager.State.Disconnected)
    }

    override fun openTun(options: TunOptions): Int {
        val (address, prefix) = options.inet4Address.split('/')
        val descriptor = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(options.mtu)
            .addAddress(InetAddress.getByName(address), prefix.toInt())
            .addDnsServer(InetAddress.getByName(options.dnsServerAddress))
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .establish() ?: error("The VPN interface could not be established")
        tun = descriptor
        // The ParcelFileDescriptor kept in tun still owns this fd; libbox only gets the number.
        return descriptor.fd
    }

    private fun notification(title: Int): Notification = Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_launcher_foreground)
        .setContentTitle(getString(title))
        .setOngoing(true)
        .build()

    /** A sing-box configuration: the TUN inbound and a VLESS Reality outbound to [location]. */
    private fun singBoxConfig(location: ServerLocation): String {
        // Connection details come from the config, but the host comes from the location's own
        // endpoint, so each location of one config dials a different endpoint.
        val server = location.config
        return buildJsonObject {
            putJsonObject("log") { put("level", "info") }
            putJsonArray("inbounds") {
                addJsonObject {
                    put("type", "tun")
                    put("tag", "tun-in")
                    // libbox hands this /30 address back to openTun as inet4Address.
                    putJsonArray("address") { add("172.19.0.1/30") }
                    put("mtu", 9000)
                    put("auto_route", true)
                    put("stack", "mixed")
                }
            }
            // vless must stay the first outbound: the tests expect BoxService's "started: vless to
            // host:port" log, which describes the first outbound.
            putJsonArray("outbounds") {
                addJsonObject {
                    put("type", "vless")
                    put("tag", "proxy")
                    put("server", location.endpoint)
                    put("server_port", server.port)
                    put("uuid", server.uuid)
                    put("flow", server.flow)
                    putJsonObject("tls") {
                        put("enabled", true)
                        put("server_name", server.sni)
                        putJsonObject("utls") {
                            put("enabled", true)
                            put("fingerprint", server.fingerprint)
                        }
                        putJsonObject("reality") {
                            put("enabled", true)
                            put("public_key", server.publicKey)
                            put("short_id", server.shortId)
                        }
                    }
                }
                addJsonObject {
                    put("type", "direct")
                    put("tag", "direct")
                }
            }
            putJsonObject("route") {
                // With final set to "proxy", all traffic that no rule matches goes to the VLESS
                // outbound; the direct outbound is only declared.
                put("auto_detect_interface", true)
                put("final", "proxy")
            }
        }.toString()
    }

    companion object {
        const val ACTION_START = "com.galriria.vpn.START"
        const val ACTION_STOP = "com.galriria.vpn.STOP"
        private const val CHANNEL = "vpn"
        private const val NOTIFICATION_ID = 1
    }
}
