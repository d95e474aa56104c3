/*
 * Predicate object: true only for FirebaseFirestoreException values; null and other types give
 * false.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException

internal object FirestoreExceptionFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = it is FirebaseFirestoreException
}
