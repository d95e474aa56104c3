/*
 * Adapts an untyped upstream flow into UserSettings for one uid; each collect wraps the caller's
 * collector in UserSettingsMapCollector.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserSettingsFlow(private val upstream: Flow<*>, private val uid: String) : Flow<UserSettings> {
    override suspend fun collect(collector: FlowCollector<UserSettings>) {
        upstream.collect(UserSettingsMapCollector(collector, uid))
    }
}
