/*
 * Predicate that is true only when its argument is a FirebaseFirestoreException.
 */
package com.example.viewmodel

import com.google.firebase.firestore.FirebaseFirestoreException

internal object FirebaseFirestoreExceptionFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is FirebaseFirestoreException
}
