/*
 * Handles a failure in the organization flow. It reports a Firestore-related error for the
 * matching user, then emits null, so collectors see no organization instead of an exception.
 */
package com.example.data

import com.example.firebase.OperationType
import com.example.firebase.handleFirestoreError
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class OrganizationErrorHandler(private val repository: EdgeOpsRepository, private val uid: String, private val path: String) {
    suspend fun handle(collector: FlowCollector<Organization?>, error: Throwable) {
        // Walks the error and its causes, outermost first, and keeps the first
        // FirebaseFirestoreException found.
        val firestoreError = generateSequence(error, Throwable::cause).filter(FirestoreExceptionFilter).firstOrNull() as? FirebaseFirestoreException
        
        // Cancellation with no Firestore cause is rethrown rather than turned into a null
        // emission.
        if (firestoreError == null && error is CancellationException) {
            throw error
        }
        val target = firestoreError ?: error as? Exception
        if (target != null) {
            // The error is reported only while the signed-in user matches uid, but null is emitted
            // either way.
            if (repository.auth.currentUser?.uid == uid) {
                handleFirestoreError(target, OperationType.GET, path)
            }
        }
        collector.emit(null)
    }
}
