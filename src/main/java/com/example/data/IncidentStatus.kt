/*
 * Workflow status of an incident as stored in Firestore by name.
 */
package com.example.data

enum class IncidentStatus(val displayName: String) {
    NEEDS_ACTION("Needs Action"),
    INVESTIGATED("Investigated"),
    HIDDEN_NOISE("Hidden Noise"),
    RESOLVED("Resolved");

    companion object {
        /** Parses a stored name in any case; anything else is NEEDS_ACTION. */
        fun fromRaw(raw: String?): IncidentStatus =
            entries.firstOrNull { it.name.equals(raw?.trim(), ignoreCase = true) } ?: NEEDS_ACTION
    }
}
