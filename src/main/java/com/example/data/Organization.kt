/*
 * Holds an organization's Firestore record, and every property has a default so Firestore can
 * build it through the no-argument constructor that Kotlin generates.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/** Slack relay endpoint; each organization's webhook URL is this plus its document ID. */
const val SLACK_WEBHOOK_BASE_URL = "https://slack-relay.example/webhooks/slack/"

/**
 * Fields in the document with no matching property are ignored, id is filled from the document ID,
 * and timestamps left null are set by the server on write.
 */
@IgnoreExtraProperties
data class Organization(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val orgName: String = "",
    val operatorRole: String = "SUPPORT",
    val webhookUrl: String = "",
    val slackConnected: Boolean = false,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null,
)
