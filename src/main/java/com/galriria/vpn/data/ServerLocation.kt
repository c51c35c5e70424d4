/*
 * Bundles a server's display details (name, country, flag) with its endpoint and ServerConfig.
 */
package com.galriria.vpn.data

data class ServerLocation(
    val id: String,
    val name: String,
    val country: String,
    val flag: String,
    val endpoint: String,
    val config: ServerConfig
)
