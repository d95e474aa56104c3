/*
 * Where a triage or answer was computed: the on-device model, the cloud fallback, the local
 * offline guard, or the cloud investigator. isCloud is true for the two cloud values.
 */
package com.example.data

enum class InferenceSourceType(val isCloud: Boolean = false) {
    ON_DEVICE_NANO, CLOUD_FALLBACK(isCloud = true), LOCAL_OFFLINE_GUARD, CLOUD_INVESTIGATION(isCloud = true);

    companion object {
        /** Parses a stored name in any case; anything else is ON_DEVICE_NANO, the field's default. */
        fun fromRaw(raw: String?): InferenceSourceType =
            entries.firstOrNull { it.name.equals(raw?.trim(), ignoreCase = true) } ?: ON_DEVICE_NANO
    }
}
