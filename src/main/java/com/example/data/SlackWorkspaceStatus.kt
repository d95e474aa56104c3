/*
 * Holds the Slack connection state for a workspace, and its defaults give a disconnected status
 * with empty strings.
 */
package com.example.data

data class SlackWorkspaceStatus(
    val connected: Boolean = false,
    val orgId: String = "",
    val teamName: String = "",
    val botName: String = "",
)
