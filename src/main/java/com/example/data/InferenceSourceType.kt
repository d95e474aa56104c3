/*
 * Where a triage or answer was computed: the on-device model, the cloud fallback, or the local
 * offline guard.
 */
package com.example.data

enum class InferenceSourceType {
    ON_DEVICE_NANO, CLOUD_FALLBACK, LOCAL_OFFLINE_GUARD;

    companion object {
        /** Parses a stored name in any case; anything else is ON_DEVICE_NANO, the field's default. */
        fun fromRaw(raw: String?): InferenceSourceType =
            entries.firstOrNull { it.name.equals(raw?.trim(), ignoreCase = true) } ?: ON_DEVICE_NANO
    }
}
