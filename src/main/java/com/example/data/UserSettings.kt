/*
 * Firestore settings document for one user; defaults on every field let the mapper build it,
 * unknown stored fields are ignored, and the server fills both timestamps.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class UserSettings(
    @DocumentId val id: String = "",
    val userId: String = "",
    val orgId: String? = null,
    val orgName: String? = null,
    val onboardingCompleted: Boolean = false,
    val activePack: String = "LIVE_SLACK",
    val activeRole: String = "SUPPORT",
    val slackWebhookUrl: String? = null,
    val slackChannel: String? = null,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    fun needsOnboarding(): Boolean {
        // Onboarding is needed only if the flag is false and orgId is null, empty or whitespace.
        return !onboardingCompleted && orgId.isNullOrBlank()
    }
}
