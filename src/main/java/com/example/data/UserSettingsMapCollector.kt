/*
 * Turns each upstream document snapshot into one UserSettings value and forwards it downstream, so
 * every snapshot emits exactly once.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class UserSettingsMapCollector(
    private val downstream: FlowCollector<UserSettings>,
    private val uid: String
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Upstream must emit DocumentSnapshot values; anything else fails this cast.
        val snapshot = value as DocumentSnapshot
        // Missing or unreadable documents fall back to default settings for the user.
        val settings = if (snapshot.exists()) {
            // ESTIMATE fills pending server timestamps with a local estimate instead of null.
            snapshot.toObject(UserSettings::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) ?: UserSettings(uid, uid)
        } else {
            UserSettings(uid, uid)
        }
        downstream.emit(settings)
    }
}
