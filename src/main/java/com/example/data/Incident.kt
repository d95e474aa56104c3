/*
 * Maps one Firestore incident document, with every field defaulted so the class gets the
 * no-argument constructor Firestore needs to deserialize it, and unknown document fields ignored
 * on read. Severity, status and inference source are stored as plain strings, and the member
 * functions give typed views of them. The two timestamps are filled in by the server when written
 * as null.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Firestore document for one triaged incident, including the raw and
 * PII-scrubbed message text and the redaction count.
 */
@IgnoreExtraProperties
data class Incident(
    @DocumentId val id: String = "",
    val userId: String = "",
    val title: String = "",
    val channel: String = "#general",
    val industryPack: String = "LIVE_SLACK",

    // Triage results (flat string fields)
    val severity: String = "MEDIUM",
    val status: String = "NEEDS_ACTION",
    val noiseSuppressed: Boolean = false,

    // Privacy pipeline
    val rawMessage: String = "",
    val scrubbedMessage: String = "",
    val redactionCount: Long = 0L,

    // Findings
    val triageSummary: String = "",
    val suggestedReply: String = "",

    // Inference source audit trail
    val inferenceSource: String = "ON_DEVICE_NANO",

    // Agentic investigation
    val diagnosis: String? = null,
    val toolsUsed: List<String> = emptyList(),
    val totalToolsAvailable: Long = 0L,

    // Role that ran the investigation
    val investigatedRole: String? = null,

    // Approved reply, who approved it, and whether it was posted to Slack
    val approvedReply: String? = null,
    val approvedByRole: String? = null,
    val slackPosted: Boolean = false,

    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    // Typed views of the flat string fields
    fun severityEnum(): IncidentSeverity = IncidentSeverity.fromRaw(severity)
    /**
     * Status stays a string in Firestore; this view parses it through IncidentStatus.fromRaw on
     * each call, so changing the stored field changes the result immediately.
     */
    fun statusEnum(): IncidentStatus = IncidentStatus.fromRaw(status)
    /**
     * Reads the audit-trail string through InferenceSourceType.fromRaw, which likewise runs each
     * time it is called.
     */
    fun inferenceSourceEnum(): InferenceSourceType = InferenceSourceType.fromRaw(inferenceSource)
}
