/*
 * Adds a timestamp tiebreak to any Slack message comparator; timestamps matter only when the
 * wrapped comparator returns zero.
 */
package com.example.viewmodel

import com.example.data.SyncedSlackMessage

// Breaks ties of the given comparator by timestamp, newest first; missing timestamps count as 0.
class SlackThenByComparator(private val comparator: Comparator<SyncedSlackMessage>) : Comparator<SyncedSlackMessage> {
    override fun compare(a: SyncedSlackMessage, b: SyncedSlackMessage): Int {
        val res = comparator.compare(a, b)
        if (res == 0) {
            // Comparing b to a reverses order: a=1000, b=2000 gives positive, so b first; null
            // timestamps sort after positive ones.
            val tsB = b.timestampMillis ?: 0L
            val tsA = a.timestampMillis ?: 0L
            return tsB.compareTo(tsA)
        }
        return res
    }
}
