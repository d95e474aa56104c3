/*
 * Sends an incident to the remote investigate endpoint and turns the reply into a result. Enabled
 * connectors become deduplicated tool descriptors plus a name list, both placed in a JSON body
 * that repeats the scrubbed text under three keys. The request runs synchronously on the client's
 * HTTP client with an optional auth header. Non-success codes, blank bodies and thrown errors
 * become failures, while cancellation is rethrown.
 */
package com.example.data

import android.util.Log

import java.util.concurrent.CancellationException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls `POST {baseUrl}/api/investigate` with the redacted incident and the
 * enabled [Connector]s mapped to `tools` entries (`defer_loading: true`,
 * `roleTag`, etc.).
 *
 * Any transport / HTTP / parse failure returns a failed [Result] so the caller
 * can fall back to on-device Firebase AI Logic.
 */
internal suspend fun CloudRunInvestigatorClient.investigateCloudRun(
  customConnectors: List<Connector>,
  incident: Incident,
  scrubbedMessage: String,
  redactionCount: Int,
): Result<CloudInvestigationResult> {
  return try {
    // Build the `tools` array from the enabled connectors.
    val enabledConnectors = customConnectors.filter { it.enabled }
    // Dedupes untrimmed names, so "a" and " a" count as two here while the tools array keeps only
    // one "a".
    val enabledToolNames = enabledConnectors.flatMap { it.toolNames }.distinct()
    val toolsArray = JSONArray().apply {
      // Shared across all connectors, so a name listed by several connectors takes its description
      // from the first one.
      val seen = linkedSetOf<String>()
      for (connector in enabledConnectors) {
        // Any type other than OPENAPI, in any letter case, is sent as mcp.
        val sourceType = if (connector.connectorType.equals("OPENAPI", ignoreCase = true)) "openapi" else "mcp"
        val sourceLabel = if (sourceType == "openapi") "OpenAPI" else "MCP"
        for (toolName in connector.toolNames) {
          val trimmedName = toolName.trim()
          // Skips blank names; add returns false for a name already seen.
          if (trimmedName.isEmpty() || !seen.add(trimmedName)) continue
          put(
            JSONObject().apply {
              put("name", trimmedName)
              put("description", "${trimmedName.replace('_', ' ').replace('-', ' ')} via ${connector.name} (${connector.endpointUrl})")
              put("category", sourceLabel)
              put("roleTag", "Viewer")
              put("defer_loading", true)
              put("sourceType", sourceType)
              put("sourceName", connector.name)
              put("endpointHint", connector.endpointUrl)
            }
          )
        }
      }
    }
    val body = JSONObject().apply {
      put("incidentId", incident.id)
      put("incidentTitle", incident.title)
      put("title", incident.title)
      put("channel", incident.channel)
      put("scrubbedSummary", scrubbedMessage)
      put("scrubbedMessage", scrubbedMessage)
      put("message", scrubbedMessage)
      put("redactionCount", redactionCount)
      // Omitted when every name is blank or no connector is enabled.
      if (toolsArray.length() > 0) put("tools", toolsArray)
      if (enabledToolNames.isNotEmpty()) {
        put("availableTools", JSONArray(enabledToolNames))
        put("totalToolsAvailable", enabledToolNames.size)
      }
    }
    val mediaType = "application/json; charset=utf-8".toMediaType()
    val requestBuilder = Request.Builder()
      .url("$baseUrl${CloudRunInvestigatorClient.INVESTIGATE_PATH}")
      .header("Accept", "application/json")
      .post(body.toString().toRequestBody(mediaType))
    optionalAuthHeader()?.let { requestBuilder.header("Authorization", it) }

    // execute blocks the calling thread; use closes the response on every return path.
    httpClient.newCall(requestBuilder.build()).execute().use { response ->
      val raw = response.body?.string().orEmpty()
      if (!response.isSuccessful) {
        Log.w(TAG, "POST /api/investigate returned HTTP ${response.code}: ${raw.take(200)}")
        return Result.failure(IllegalStateException("Cloud Run backend returned HTTP ${response.code}"))
      }
      if (raw.isBlank()) {
        return Result.failure(IllegalStateException("Cloud Run backend returned an empty response."))
      }
      Result.success(parseInvestigateResponse(raw, incident))
    }
  } catch (e: CancellationException) {
    // Coroutine cancellation shares this exception type, so rethrowing lets cancellation propagate
    // instead of becoming a failed Result.
    throw e
  } catch (e: Exception) {
    Log.w(TAG, "POST /api/investigate unreachable; falling back to Firebase AI Logic: ${e.message}")
    Result.failure(e)
  }
}
