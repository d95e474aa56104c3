/*
 * Emits the organization flow that matches the current settings. A Success state with a non-blank
 * org id forwards the repository's organization flow for the current user. Any other state,
 * including a null or blank id, emits a single null.
 */
package com.example.viewmodel

import com.example.data.UiState
import com.example.data.UserSettings
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun EdgeOpsViewModel.transformLatestOrganization(collector: FlowCollector<Any?>, settingsState: UiState<UserSettings?>) {
        val orgId = (settingsState as? UiState.Success)?.data?.orgId
        // Without an org id there is no organization to observe
        val flow = if (orgId.isNullOrBlank()) {
            flowOf(null)
        } else {
            repository.observeOrganization(currentUserId, orgId)
        }
        collector.emitAll(flow)
}
