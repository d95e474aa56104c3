/*
 * Value record of one tool run's identity, summary output and latency.
 */
package com.example.data

data class ToolExecutionResult(
    val toolId: String,
    val toolName: String,
    val sourceLabel: String,
    val summaryOutput: String,
    val latencyMs: Int
)
