package com.example.data

/**
 * Consolidated result of a live cloud investigation returned by the
 * [CloudRunInvestigatorClient].
 */
data class CloudInvestigationResult(
    val diagnosis: String,
    val toolsExecuted: List<ToolExecutionResult>,
    val totalToolsAvailable: Int,
    val recommendedActions: List<String>,
    val suggestedReply: String,
    /** Human-readable label of the backend that produced the result. */
    val backendSourceLabel: String = "Live Cloud Run API \u00b7 europe-west1"
)
