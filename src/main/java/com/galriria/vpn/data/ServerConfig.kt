/*
 * Holds a serializable node record and expands it into dialable locations. toLocations first gates
 * on isUsable, then builds one ServerLocation per valid endpoint, and each location keeps a
 * reference to this record.
 */
package com.galriria.vpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A node record with its connection parameters and candidate endpoints.
 */
@Serializable
data class ServerConfig(
    val id: String,
    val name: String,
    val country: String = "",
    val flag: String = "",
    val protocol: String = "vless-reality",
    val port: Int = 443,
    val uuid: String,
    val flow: String = "xtls-rprx-vision",
    val sni: String = "www.apple.com",
    @SerialName("public_key") val publicKey: String,
    @SerialName("short_id") val shortId: String = "",
    val fingerprint: String = "chrome",
    val endpoints: List<String> = emptyList(),
) {
    /**
     * Rejects a node whose uuid or publicKey is blank or still contains "REPLACE", or which has no
     * valid endpoint.
     */
    private fun isUsable(): Boolean =
        uuid.isNotBlank() && !uuid.contains("REPLACE") &&
            publicKey.isNotBlank() && !publicKey.contains("REPLACE") &&
            endpoints.any { it.isValidEndpoint() }

    /** Expand this node into its dialable [ServerLocation] entries (one per valid endpoint). */
    fun toLocations(): List<ServerLocation> {
        if (!isUsable()) return emptyList()
        // The index counts only endpoints that pass the filter, so for id "x", name "N" and
        // endpoints ["bad", "a.b", "c.d"], the ids are "x#0" and "x#1" and the names are "N 1" and
        // "N 2".
        return endpoints.filter { it.isValidEndpoint() }.mapIndexed { i, ep ->
            ServerLocation(
                id = "$id#$i",
                name = "$name ${i + 1}",
                country = country,
                flag = flag,
                endpoint = ep,
                config = this,
            )
        }
    }
}
