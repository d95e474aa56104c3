/*
 * Supplies an ordering of synced Slack messages that looks only at decisionScores.priorityScore.
 */
package com.example.viewmodel

import com.example.data.SyncedSlackMessage

// Orders messages by priority score, highest first; missing scores count as 0.
class SlackPriorityComparator : Comparator<SyncedSlackMessage> {
    override fun compare(a: SyncedSlackMessage, b: SyncedSlackMessage): Int {
        // Comparing b's score to a's gives descending order; with a=5, b=2 this gives
        // 2.compareTo(5) < 0, so a sorts first.
        val scoreB = b.decisionScores?.priorityScore ?: 0
        val scoreA = a.decisionScores?.priorityScore ?: 0
        return scoreB.compareTo(scoreA)
    }
}
