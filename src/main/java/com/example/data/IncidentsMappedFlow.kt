/*
 * Wraps a flow of query snapshots so that each collection maps snapshots into incident lists
 * through IncidentsMapCollector.
 */
package com.example.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IncidentsMappedFlow(private val upstream: Flow<QuerySnapshot>, private val repository: EdgeOpsRepository) : Flow<List<Incident>> {
    override suspend fun collect(collector: FlowCollector<List<Incident>>) {
        upstream.collect(IncidentsMapCollector(collector, repository))
    }
}
