/*
 * Mirrors the connectors handler for incidents: it logs the first Firestore exception in the cause
 * chain, or else the error itself, and emits it as an Error state.
 */
package com.example.viewmodel

import android.util.Log
import com.example.data.Incident
import com.example.data.UiState
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<UiState<List<Incident>>>.handleIncidentsError(error: Throwable) {
    val firestoreEx = generateSequence(error) { it.cause }.filterIsInstance<FirebaseFirestoreException>().firstOrNull()
    // Only cancellation without a Firestore cause is rethrown.
    if (firestoreEx == null && error is CancellationException) {
        throw error
    }
    val targetError = firestoreEx ?: error
    Log.w(TAG, "Error observing incidents", targetError)
    emit(UiState.Error(targetError.message ?: "Failed to load incidents."))
}
