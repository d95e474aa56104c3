/*
 * Immutable record of one message with channel, title and raw text; author, timestamp, prior
 * diagnosis and decision scores default to null.
 */
package com.example.data

data class SyncedSlackMessage(
    val externalId: String,
    val channel: String,
    val title: String,
    val rawMessage: String,
    val author: String? = null,
    val timestampMillis: Long? = null,
    val isBot: Boolean = false,
    val replyCount: Int = 0,
    val existingDiagnosis: String? = null,
    val decisionScores: DecisionScores? = null
)
