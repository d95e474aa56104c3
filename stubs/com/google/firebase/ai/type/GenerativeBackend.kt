// Stand-in for Firebase AI Logic: names the API backend as a plain value; not the real SDK.
package com.google.firebase.ai.type

/** The API backend a model is meant to use. */
class GenerativeBackend private constructor(val name: String) {
    companion object {
        fun googleAI(): GenerativeBackend = GenerativeBackend("googleAI")
    }
}
