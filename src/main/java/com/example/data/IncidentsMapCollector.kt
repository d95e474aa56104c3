/*
 * Turns each query snapshot into a list of live incidents with a chosen raw message, sorted newest
 * first, and emits it to the wrapped collector.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class IncidentsMapCollector(private val downstream: FlowCollector<List<Incident>>, private val repository: EdgeOpsRepository) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        val list = value.toObjects(Incident::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        // Only incidents whose industryPack equals LIVE_SLACK pass. All others are dropped before
        // any message is chosen.
        val liveIncidents = list.filter { it.industryPack == "LIVE_SLACK" }
        
        // Prefer the locally held raw message; fall back to the scrubbed text when none is available.
        val modifiedList = liveIncidents.map { incident ->
            val vaultRawMessage = repository.localRawMessageVault[incident.id]
            // A null or blank vault entry counts as absent.
            if (!vaultRawMessage.isNullOrBlank()) {
                incident.copy(rawMessage = vaultRawMessage)
            } else if (incident.rawMessage.isNotBlank()) {
                incident
            } else {
                incident.copy(rawMessage = incident.scrubbedMessage)
            }
        }
        downstream.emit(modifiedList.sortedWith(CreatedAtDescendingComparator()))
    }
}
