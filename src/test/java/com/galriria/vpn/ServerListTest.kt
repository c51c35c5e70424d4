/*
 * Tests SubscriptionRepository.load's fallback order and how VpnManager.setServers expands configs
 * into locations and restores the saved choice. node builds a config whose name is the upper-cased
 * id and whose endpoints are the ones given.
 */
package com.galriria.vpn

import android.content.Context
import com.galriria.vpn.core.VpnManager
import com.galriria.vpn.data.ServerConfig
import com.galriria.vpn.data.Subscription
import com.galriria.vpn.data.SubscriptionRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerListTest {
    /**
     * The cache file that load falls back to first when the remote fetch fails.
     */
    private val cache = File(App.instance.filesDir, "subscription.json")

    private fun node(id: String, vararg endpoints: String, uuid: String = "u-$id") =
        ServerConfig(id = id, name = id.uppercase(), uuid = uuid, publicKey = "key", endpoints = endpoints.toList())

    @Test
    fun loadFallsBackToTheCacheThenToTheBundledList() = runBlocking {
        // The remote host does not resolve in a test build, so the fallbacks are what load returns.
        cache.writeText(Json.encodeToString(Subscription.serializer(), Subscription(version = 7, servers = listOf(node("c", "c.example.org")))))
        assertEquals(listOf("c"), SubscriptionRepository.load().getOrThrow().servers.map { it.id })

        // Unreadable cache: load returns the bundled list, not an error.
        cache.writeText("not json")
        assertEquals(listOf("de-fra", "nl-ams", "us-nyc"), SubscriptionRepository.load().getOrThrow().servers.map { it.id })

        cache.delete()
        assertEquals(3, SubscriptionRepository.load().getOrThrow().servers.size)
    }

    @Test
    fun setServersExpandsUsableNodesAndRestoresTheSavedChoice() {
        // Expected results: "a" keeps two of its three endpoints, "r" is dropped for its
        // REPLACE_ME uuid, "n" is dropped for "nodot", and "b" keeps its IP. Ids number only the
        // kept endpoints, so a2.example.org becomes "a#1", named "A 2".
        val configs = listOf(
            node("a", "a1.example.org", "bad endpoint", "a2.example.org"),
            node("r", "r.example.org", uuid = "REPLACE_ME"),
            node("n", "nodot"),
            node("b", "192.0.2.7"),
        )
        VpnManager.setServers(configs)
        val locations = VpnManager.locations.value
        assertEquals(listOf("a#0", "a#1", "b#0"), locations.map { it.id })
        assertEquals(listOf("A 1", "A 2", "B 1"), locations.map { it.name })
        assertEquals("a2.example.org", locations[1].endpoint)

        VpnManager.select(locations[1])
        // An empty list clears the in-memory selection but not the saved id, so the same id
        // returning restores it.
        VpnManager.setServers(emptyList())
        assertEquals(null, VpnManager.selected.value)
        assertEquals("a#1", App.instance.getSharedPreferences("galriria", Context.MODE_PRIVATE).getString("selected_location_id", null))
        VpnManager.setServers(configs)
        assertEquals("a#1", VpnManager.selected.value?.id)
    }
}
