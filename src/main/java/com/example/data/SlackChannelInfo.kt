/*
 * Describes one Slack channel, where member count defaults to zero and privacy to false.
 */
package com.example.data

data class SlackChannelInfo(
    val id: String,
    val name: String,
    val memberCount: Int = 0,
    val isPrivate: Boolean = false,
)
