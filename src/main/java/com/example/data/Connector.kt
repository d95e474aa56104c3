/*
 * Models one connector record stored in Firestore: Firestore fills id from the document ID, fills
 * null timestamps on the server when writing, and skips unknown fields on read, while the defaults
 * allow an empty instance.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class Connector(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val name: String = "",
    val connectorType: String = "MCP_SERVER",
    val endpointUrl: String = "",
    val toolNames: List<String> = emptyList(),
    val toolCount: Long = 0,
    val enabled: Boolean = true,
    val statusLabel: String = "Connected",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
