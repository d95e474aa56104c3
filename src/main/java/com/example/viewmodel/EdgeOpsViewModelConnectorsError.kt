/*
 * Turns an error from the connectors flow into an Error UI state, preferring the first Firestore
 * exception found in the cause chain.
 */
package com.example.viewmodel

import android.util.Log
import com.example.data.Connector
import com.example.data.UiState
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<UiState<List<Connector>>>.handleConnectorsError(error: Throwable) {
    val firestoreEx = generateSequence(error) { it.cause }.filterIsInstance<FirebaseFirestoreException>().firstOrNull()
    // Plain cancellation is rethrown so it still propagates, while a cancellation wrapping a
    // Firestore error is emitted instead.
    if (firestoreEx == null && error is CancellationException) {
        throw error
    }
    val targetError = firestoreEx ?: error
    Log.w(TAG, "Error observing connectors", targetError)
    emit(UiState.Error(targetError.message ?: "Failed to load connections."))
}
