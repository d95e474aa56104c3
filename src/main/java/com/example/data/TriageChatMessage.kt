/*
 * One chat entry; isUser marks the sender, and isStreaming defaults false.
 */
package com.example.data

data class TriageChatMessage(
    val id: String,
    val isUser: Boolean,
    val text: String,
    val sourceLabel: String? = null,
    val isStreaming: Boolean = false
)
