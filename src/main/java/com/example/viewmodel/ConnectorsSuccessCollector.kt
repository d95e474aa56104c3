/*
 * Collector that wraps each list it receives in UiState.Success before passing it to the
 * downstream collector.
 */
package com.example.viewmodel

import com.example.data.UiState
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectorsSuccessCollector<T>(
    private val downstream: FlowCollector<UiState<List<T>>>
) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        downstream.emit(UiState.Success(value))
    }
}
