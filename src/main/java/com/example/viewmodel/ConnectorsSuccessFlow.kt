/*
 * Adapts a connector-list flow into a flow of connector-list UI states by collecting upstream
 * through ConnectorsSuccessCollector wrapped around the downstream collector.
 */
package com.example.viewmodel

import com.example.data.Connector
import com.example.data.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnectorsSuccessFlow(private val upstream: Flow<List<Connector>>) : Flow<UiState<List<Connector>>> {
    override suspend fun collect(collector: FlowCollector<UiState<List<Connector>>>) {
        // Each call to collect starts a new upstream collection.
        upstream.collect(ConnectorsSuccessCollector(collector))
    }
}
