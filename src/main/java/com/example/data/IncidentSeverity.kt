/*
 * Severity of an incident as stored in Firestore by name.
 */
package com.example.data

enum class IncidentSeverity {
    HIGH, MEDIUM, LOW, NOISE;

    companion object {
        /** Parses a stored or model-given name in any case; anything else is MEDIUM. */
        fun fromRaw(raw: String?): IncidentSeverity =
            entries.firstOrNull { it.name.equals(raw?.trim(), ignoreCase = true) } ?: MEDIUM
    }
}
