/*
 * Predicate that accepts only FirebaseFirestoreException values, used when searching an error's
 * cause chain.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException

internal object FirestoreExceptionFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is FirebaseFirestoreException
    }
}
