// Stand-in for Cloud Firestore: write sentinels and the error type of the in-memory store; not the real SDK.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

/** Sentinel values resolved by the store when a write is applied. */
abstract class FieldValue internal constructor() {
    internal object ServerTimestampValue : FieldValue()

    companion object {
        /** Replaced by the time of the write (one Timestamp per write call). */
        @JvmStatic fun serverTimestamp(): FieldValue = ServerTimestampValue
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { INVALID_ARGUMENT, NOT_FOUND }
}
