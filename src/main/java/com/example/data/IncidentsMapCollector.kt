/*
 * Turns each query snapshot into a list of live incidents with a chosen raw message, sorted newest
 * first, and emits it to the wrapped collector. Every incoming value must be a QuerySnapshot, or
 * the cast throws.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class IncidentsMapCollector(private val downstream: FlowCollector<List<Incident>>, private val repository: EdgeOpsRepository) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val snapshot = value as QuerySnapshot
        val list = snapshot.toObjects(Incident::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        // Only incidents whose industryPack equals LIVE_SLACK pass. All others are dropped before
        // any message is chosen.
        val liveIncidents = list.filter { it.industryPack == "LIVE_SLACK" }
        
        // Prefer the locally held raw message; fall back to the scrubbed text when none is available.
        val modifiedList = liveIncidents.map { incident ->
            val rawFromEnclave = repository.localRawMessageVault.get(incident.id)
            // A null or blank vault entry counts as absent.
            if (!rawFromEnclave.isNullOrBlank()) {
                incident.copy(rawMessage = rawFromEnclave)
            } else if (incident.rawMessage.isNotBlank()) {
                incident
            } else {
                incident.copy(rawMessage = incident.scrubbedMessage)
            }
        }
        downstream.emit(modifiedList.sortedWith(CreatedAtDescendingComparator()))
    }
}
