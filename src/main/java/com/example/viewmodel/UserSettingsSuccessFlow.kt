/*
 * Turns a user-settings flow into a UI-state flow: collecting it collects upstream once, and
 * UserSettingsSuccessCollector wraps every value in UiState.Success.
 */
package com.example.viewmodel

import com.example.data.UiState
import com.example.data.UserSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserSettingsSuccessFlow(private val upstream: Flow<UserSettings>) : Flow<UiState<UserSettings>> {
    override suspend fun collect(collector: FlowCollector<UiState<UserSettings>>) {
        upstream.collect(UserSettingsSuccessCollector(collector))
    }
}
