// Stand-in for Firebase AI Logic: on-device inference settings, held as plain values; not the real SDK.
package com.google.firebase.ai

/** Where a hybrid model may run. */
enum class InferenceMode { PREFER_ON_DEVICE, ONLY_IN_CLOUD }

/** Where a response was actually produced. */
enum class InferenceSource { ON_DEVICE, IN_CLOUD }

/** On-device settings for a hybrid model. */
class OnDeviceConfig(
    val mode: InferenceMode,
    val maxOutputTokens: Int? = null,
)
