/*
 * Serializable list of server configs, tagged with a version number and an update time.
 */
package com.galriria.vpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input that lacks a key still decodes.
 */
@Serializable
data class Subscription(
    val version: Int = 1,
    @SerialName("updated_at") val updatedAt: Long = 0L,
    val servers: List<ServerConfig> = emptyList(),
)
