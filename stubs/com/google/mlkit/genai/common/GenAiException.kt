// Stand-in for ML Kit GenAI: the feature error with a numeric code; not the real SDK.
package com.google.mlkit.genai.common

/** A GenAI failure with a numeric [errorCode]. */
class GenAiException(
    message: String,
    cause: Throwable?,
    val errorCode: Int,
) : Exception(message, cause)
