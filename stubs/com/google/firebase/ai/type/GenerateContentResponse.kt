// Stand-in for Firebase AI Logic: a generation result type; the stand-in model never produces one; not the real SDK.
package com.google.firebase.ai.type

import com.google.firebase.ai.InferenceSource

/** Text of a model response and where it was produced. */
class GenerateContentResponse(
    val text: String?,
    val inferenceSource: InferenceSource,
)
