/*
 * Adapts an untyped upstream flow into a flow of Organization by wrapping each collector in
 * OrganizationMapCollector.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OrganizationFlow(private val upstream: Flow<*>) : Flow<Organization?> {
    override suspend fun collect(collector: FlowCollector<Organization?>) {
        upstream.collect(OrganizationMapCollector(collector))
    }
}
