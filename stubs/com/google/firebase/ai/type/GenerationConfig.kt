// Stand-in for Firebase AI Logic: generation settings built by the generationConfig DSL, held as plain values; not the real SDK.
package com.google.firebase.ai.type

/** Generation settings; every unset field is null. */
class GenerationConfig private constructor(
    val temperature: Float?,
    val maxOutputTokens: Int?,
    val responseMimeType: String?,
    val responseSchema: Schema?,
) {
    class Builder {
        var temperature: Float? = null
        var maxOutputTokens: Int? = null
        var responseMimeType: String? = null
        var responseSchema: Schema? = null

        fun build(): GenerationConfig =
            GenerationConfig(temperature, maxOutputTokens, responseMimeType, responseSchema)
    }
}

/** Builds a [GenerationConfig] from the fields set in [init]. */
fun generationConfig(init: GenerationConfig.Builder.() -> Unit): GenerationConfig =
    GenerationConfig.Builder().apply(init).build()
