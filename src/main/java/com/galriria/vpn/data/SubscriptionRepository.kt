/*
 * Supplies the app's server subscription on the IO dispatcher, preferring a copy fetched over
 * HTTP. A successful fetch is written as JSON to the app's files directory. If the fetch throws,
 * the cached file is tried, then a raw resource list, and the remote error is returned only when
 * neither yields data.
 */
package com.galriria.vpn.data

import com.galriria.vpn.App
import com.galriria.vpn.BuildConfig
import com.galriria.vpn.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object SubscriptionRepository {

    /**
     * Unknown keys in the payload are ignored, so extra fields don't fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val cacheFile: File
        get() = File(App.instance.filesDir, "subscription.json")

    // Fetches the remote subscription and caches it; on failure falls back to the cache,
    // then to the bundled server list, and finally reports the remote error.
    suspend fun load(): Result<Subscription> = withContext(Dispatchers.IO) {
        runCatching { fetchRemote() }
            .onSuccess { sub ->
                cacheFile.writeText(json.encodeToString(Subscription.serializer(), sub))
            }
            .recoverCatching {
                // Rethrowing the remote failure here makes it the failed Result's exception.
                readCache() ?: readBundled() ?: throw it
            }
    }

    private fun fetchRemote(): Subscription {
        val url = URL(BuildConfig.SUBSCRIPTION_URL)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        try {
            // A non-2xx reply such as 404 throws "subscription HTTP 404", which sends load to its
            // fallbacks.
            check(conn.responseCode in 200..299) { "subscription HTTP ${conn.responseCode}" }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            return json.decodeFromString(Subscription.serializer(), body)
        } finally {
            // Runs even when the check or decoding throws.
            conn.disconnect()
        }
    }

    private fun readCache(): Subscription? {
        return runCatching {
            val f = cacheFile
            // A missing file returns null directly from readCache rather than throwing.
            if (!f.exists()) return null
            json.decodeFromString(Subscription.serializer(), f.readText())
        }.getOrNull()
    }

    private fun readBundled(): Subscription? = runCatching {
        App.instance.resources.openRawResource(R.raw.bundled_servers).bufferedReader().use {
            val servers: List<ServerConfig> = json.decodeFromString(
                ListSerializer(ServerConfig.serializer()),
                it.readText()
            )
            // The bundled list carries no metadata, so version 1 and updatedAt 0 are filled in.
            Subscription(version = 1, updatedAt = 0, servers = servers)
        }
    }.getOrNull()
}
