// Stand-in for Firebase AI Logic: the Firebase.ai entry point holding the chosen backend; not the real SDK.
package com.google.firebase.ai

import com.google.firebase.Firebase
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.GenerativeBackend

/** Holds the backend and builds models that run nowhere (see [GenerativeModel]). */
class FirebaseAI internal constructor(val backend: GenerativeBackend) {
    fun generativeModel(
        modelName: String,
        generationConfig: GenerationConfig? = null,
        onDeviceConfig: OnDeviceConfig? = null,
    ): GenerativeModel = GenerativeModel(modelName, generationConfig, onDeviceConfig)
}

/** Returns an AI entry point for [backend]. */
fun Firebase.ai(backend: GenerativeBackend = GenerativeBackend.googleAI()): FirebaseAI = FirebaseAI(backend)
