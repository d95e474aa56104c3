/*
 * Maps each incident list from the source flow to UiState.Success, collecting the source through
 * IncidentsSuccessCollector only when this flow is collected.
 */
package com.example.viewmodel

import com.example.data.Incident
import com.example.data.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IncidentsSuccessFlow(
    private val source: Flow<List<Incident>>
) : Flow<UiState<List<Incident>>> {
    override suspend fun collect(collector: FlowCollector<UiState<List<Incident>>>) {
        source.collect(IncidentsSuccessCollector(collector))
    }
}
