/*
 * Registers an MCP server connector from a comma-separated tool list, probing the endpoint only
 * when online, and reports the outcome through the snackbar message.
 */
package com.example.viewmodel

import com.example.data.ConnectorUtils

internal suspend fun EdgeOpsViewModel.connectMcpServerBody(
    declaredToolsCsv: String,
    cleanUrl: String,
    cleanName: String
) {
    // For example " a, ,b" yields [a, b], since blank entries are dropped.
    val tools = declaredToolsCsv.split(",").map { it.trim() }.filter { it.isNotBlank() }
    val statusLabel = if (isOnline.value) {
        ConnectorUtils.probeMcpEndpoint(cleanUrl)
    } else {
        "Registered · Offline Ready"
    }
    val result = repository.addConnector(cleanName, "MCP_SERVER", cleanUrl, tools, statusLabel)
    result.onSuccess { _snackbarMessage.value = "Connected MCP Server \"${cleanName}\"" }
    result.onFailure { e -> _snackbarMessage.value = e.localizedMessage ?: "Failed to connect MCP server." }
}
