/*
 * Maps each document snapshot to an Organization, or to null when the document does not exist.
 * Pending server timestamps get estimated values, and a non-DocumentSnapshot value makes the cast
 * throw.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class OrganizationMapCollector(private val downstream: FlowCollector<Organization?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val doc = value as DocumentSnapshot
        val org = if (doc.exists()) {
            doc.toObject(Organization::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        } else {
            null
        }
        downstream.emit(org)
    }
}
