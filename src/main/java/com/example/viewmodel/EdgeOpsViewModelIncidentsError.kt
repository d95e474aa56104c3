/*
 * Mirrors the connectors handler for incidents: it logs the first Firestore exception in the cause
 * chain, or else the error itself, and emits it as an Error state.
 */
package com.example.viewmodel

internal suspend fun kotlinx.coroutines.flow.FlowCollector<com.example.data.UiState<List<com.example.data.Incident>>>.handleIncidentsError(error: Throwable) {
    val firestoreEx = generateSequence(error) { it.cause }.filterIsInstance<com.google.firebase.firestore.FirebaseFirestoreException>().firstOrNull()
    // Only cancellation without a Firestore cause is rethrown.
    if (firestoreEx == null && error is kotlinx.coroutines.CancellationException) {
        throw error
    }
    val targetError = firestoreEx ?: error
    android.util.Log.w("EdgeOpsViewModel", "Error observing incidents", targetError)
    emit(com.example.data.UiState.Error(targetError.message ?: "Failed to load incidents."))
}
