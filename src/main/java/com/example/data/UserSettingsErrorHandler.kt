/*
 * Handles a failed user-settings read by reporting any Firestore exception found in its cause
 * chain as a GET on path, then rethrowing the original error.
 */
package com.example.data

import com.example.firebase.OperationType
import com.example.firebase.handleFirestoreError
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

internal class UserSettingsErrorHandler(
    private val repository: EdgeOpsRepository,
    private val uid: String,
    private val path: String
) {
    // Reports the error (only while the same user is still signed in) and always rethrows it.
    suspend operator fun invoke(collector: FlowCollector<UserSettings>, error: Throwable) {
        // Walks error, its cause, that cause's cause and so on, so a wrapper around a Firestore
        // exception yields the inner one.
        val firestoreError = generateSequence(error) { current -> current.cause }
            .filter(FirestoreExceptionFilter)
            .firstOrNull() as? FirebaseFirestoreException
        
        // Plain cancellation is rethrown at once and never reported.
        if (firestoreError == null && error is CancellationException) {
            throw error
        }

        // A non-Exception Throwable with no Firestore cause leaves this null and goes unreported.
        val toLog = firestoreError ?: (error as? Exception)
        if (toLog != null && repository.auth.currentUser?.uid == uid) {
            handleFirestoreError(toLog, OperationType.GET, path)
        }
        throw error
    }
}
