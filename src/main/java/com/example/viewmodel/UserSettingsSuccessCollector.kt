/*
 * Forwards each UserSettings value downstream wrapped as UiState.Success, so this collector never
 * emits any other UiState.
 */
package com.example.viewmodel

import com.example.data.UiState
import com.example.data.UserSettings
import kotlinx.coroutines.flow.FlowCollector

class UserSettingsSuccessCollector(private val downstream: FlowCollector<UiState<UserSettings>>) : FlowCollector<UserSettings> {
    override suspend fun emit(value: UserSettings) {
        // Suspends until downstream finishes handling the value.
        downstream.emit(UiState.Success(value))
    }
}
