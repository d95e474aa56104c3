/*
 * Predicate that accepts only FirebaseFirestoreException values, used when searching an error's
 * cause chain.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException

internal object FirestoreExceptionFilter : Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean {
        return p1 is FirebaseFirestoreException
    }
}
