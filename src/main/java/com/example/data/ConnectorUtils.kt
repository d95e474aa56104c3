/*
 * Offers two helpers that share one OkHttp client. The parser turns OpenAPI JSON text into a
 * title, a base URL and a capped list of operation names, wrapped in a Result. The probe runs a
 * blocking GET on the IO dispatcher and turns the outcome into a status label. Apart from the
 * client, whose timeouts bound each probe, nothing is kept between calls.
 */
package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Connector utilities:
 *  - [parseOpenApiSpec] parses an OpenAPI JSON document and walks
 *    its `paths` block to generate a list of tool names exposed by the spec.
 *  - [probeMcpEndpoint] performs a health check against an MCP (Model
 *    Context Protocol) server endpoint over HTTP, returning a human-readable status label.
 */
object ConnectorUtils {

    // Short, bounded timeouts for the endpoint probe.
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Parses an OpenAPI JSON document and extracts:
     *  - the document title (info.title)
     *  - the first server base URL (servers[0].url)
     *  - a flattened list of tool names, one per operation defined under `paths`.
     *
     * Fails with [IllegalArgumentException] and a readable message on malformed input.
     */
    fun parseOpenApiSpec(rawJson: String): Result<Triple<String, String, List<String>>> = runCatching {
        val root = JSONObject(rawJson) // throws JSONException -> caught by runCatching

        // optString gives an empty string for a missing title, and ifBlank turns that into null so
        // the fallback title applies.
        val title = root.optJSONObject("info")?.optString("title")
            ?.ifBlank { null } ?: "Imported OpenAPI Spec"

        // A missing or empty servers array, or a first entry that is not an object, falls back to
        // the placeholder URL.
        val baseUrl = root.optJSONArray("servers")
            ?.optJSONObject(0)
            ?.optString("url")
            ?.ifBlank { null }
            ?: "https://api.example.com/v1"

        // If paths is missing or is not an object, the whole Result fails with this message.
        val paths = root.optJSONObject("paths")
            ?: throw IllegalArgumentException("OpenAPI JSON must include a \"paths\" object.")

        val tools = mutableListOf<String>()
        val pathKeys = paths.keys()
        while (pathKeys.hasNext()) {
            val route = pathKeys.next()
            val methodsObj = paths.optJSONObject(route) ?: continue
            val methodKeys = methodsObj.keys()
            while (methodKeys.hasNext()) {
                val method = methodKeys.next() // get, post, put, delete, patch ...
                // Entries under a route that are not objects, such as a parameters array, are
                // skipped rather than counted as operations.
                val operation = methodsObj.optJSONObject(method) ?: continue
                // Without an operationId, the name is built from the method and route: get on
                // "/users/{id}" trims to "users/{id}", each non-alphanumeric run becomes "_", and
                // the result is "get_users_id_".
                val operationId = operation.optString("operationId").takeIf { it.isNotBlank() }
                    ?: "${method}_${route.trim('/').replace(Regex("[^a-zA-Z0-9]+"), "_")}"
                tools.add(operationId.take(60))
            }
        }

        // This is reached when paths is empty or holds only non-object entries.
        if (tools.isEmpty()) {
            throw IllegalArgumentException("No API operations found inside \"paths\".")
        }
        // distinct runs before take(40), so duplicate names do not use up any of the 40 slots.
        Triple(title.take(100), baseUrl.take(400), tools.distinct().take(40))
    }

    /**
     * Performs a lightweight health probe against a Model Context Protocol
     * (MCP) server URL with an HTTP GET. Any HTTP response yields a status with its code,
     * while connection failures yield an offline label. Returns a human-readable status label.
     */
    suspend fun probeMcpEndpoint(url: String): String = withContext(Dispatchers.IO) {
        // A malformed URL makes Request.Builder throw, which the catch below also turns into the
        // offline label.
        try {
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json, text/event-stream")
                .get()
                .build()
            // use closes the response without reading the body. A 2xx reply gives "Live", and any
            // other code, such as 404, gives "Registered · HTTP 404".
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) "Live · HTTP ${response.code}" else "Registered · HTTP ${response.code}"
            }
        } catch (e: Exception) {
            // Endpoint not reachable: report the connector as registered but offline.
            "Registered · Offline Ready"
        }
    }
}
