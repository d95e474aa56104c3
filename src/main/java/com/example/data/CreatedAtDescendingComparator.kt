/*
 * Orders incidents newest first. A missing createdAt counts as the zero timestamp, so those
 * incidents sort last.
 */
package com.example.data

import com.google.firebase.Timestamp

internal class CreatedAtDescendingComparator : Comparator<Incident> {
    override fun compare(a: Incident, b: Incident): Int {
        val tsB = b.createdAt ?: Timestamp(0, 0)
        val tsA = a.createdAt ?: Timestamp(0, 0)
        return compareValues(tsB, tsA)
    }
}
