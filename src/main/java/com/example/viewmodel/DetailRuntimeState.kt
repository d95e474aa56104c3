/*
 * Per-incident state of the detail screen that lives only in the view model: the running
 * actions, the triage chat, the last cloud investigation and its error, and the label of the
 * latest local triage.
 */
package com.example.viewmodel

import com.example.data.CloudInvestigationResult
import com.example.data.TriageChatMessage

data class DetailRuntimeState(
    val isTriaging: Boolean = false,
    val isChecking: Boolean = false,
    val isResolving: Boolean = false,
    val isStreamingChat: Boolean = false,
    val chatMessages: List<TriageChatMessage> = emptyList(),
    val cloudResult: CloudInvestigationResult? = null,
    val error: String? = null,
    val runtimeDetail: String? = null
)
