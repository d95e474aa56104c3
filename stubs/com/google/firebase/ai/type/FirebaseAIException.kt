// Stand-in for Firebase AI Logic: the error thrown when a model cannot run; not the real SDK.
package com.google.firebase.ai.type

/** Thrown by the stand-in model for every generation request. */
class FirebaseAIException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
