// Stand-in for Firebase AI Logic: a generative model that is never available; not the real SDK.
package com.google.firebase.ai

import com.google.firebase.ai.type.FirebaseAIException
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerationConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Holds its configuration only. There is no model on this device and no cloud service to reach,
 * so every generation call throws [FirebaseAIException] and callers run their own fallbacks.
 */
class GenerativeModel internal constructor(
    val modelName: String,
    val generationConfig: GenerationConfig?,
    val onDeviceConfig: OnDeviceConfig?,
) {
    suspend fun generateContent(prompt: String): GenerateContentResponse = throw unavailable()

    /** The returned flow throws when collected, before emitting anything. */
    fun generateContentStream(prompt: String): Flow<GenerateContentResponse> = flow {
        throw unavailable()
    }

    private fun unavailable() = FirebaseAIException(
        "Model '$modelName' is unavailable: no on-device model and no cloud service in this build."
    )
}
