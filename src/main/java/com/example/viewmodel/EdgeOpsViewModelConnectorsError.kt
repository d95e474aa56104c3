/*
 * Turns an error from the connectors flow into an Error UI state, preferring the first Firestore
 * exception found in the cause chain.
 */
package com.example.viewmodel

internal suspend fun kotlinx.coroutines.flow.FlowCollector<com.example.data.UiState<List<com.example.data.Connector>>>.handleConnectorsError(error: Throwable) {
    val firestoreEx = generateSequence(error) { it.cause }.filterIsInstance<com.google.firebase.firestore.FirebaseFirestoreException>().firstOrNull()
    // Plain cancellation is rethrown so it still propagates, while a cancellation wrapping a
    // Firestore error is emitted instead.
    if (firestoreEx == null && error is kotlinx.coroutines.CancellationException) {
        throw error
    }
    val targetError = firestoreEx ?: error
    android.util.Log.w("EdgeOpsViewModel", "Error observing connectors", targetError)
    emit(com.example.data.UiState.Error(targetError.message ?: "Failed to load connections."))
}
