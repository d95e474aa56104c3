/*
 * Result of one local triage run: noise verdict, severity, summary, suggested reply, and where
 * it was computed with a short label for the detail screen.
 */
package com.example.data

data class LocalTriageResult(
    val isNoiseSuppressed: Boolean,
    val severity: IncidentSeverity,
    val triageSummary: String,
    val suggestedReply: String,
    val sourceType: InferenceSourceType,
    val detail: String
)
