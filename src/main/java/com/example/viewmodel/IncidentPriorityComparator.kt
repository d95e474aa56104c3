/*
 * Compares incidents by looking up their ids in a precomputed score map.
 */
package com.example.viewmodel

import com.example.data.DecisionScores
import com.example.data.Incident

// Orders incidents by descending priority score; incidents without scores count as 0.
internal class IncidentPriorityComparator(
    private val scoresMap: Map<String, DecisionScores>
) : Comparator<Incident> {
    override fun compare(a: Incident, b: Incident): Int {
        val scoreB = scoresMap[b.id]?.priorityScore ?: 0
        val scoreA = scoresMap[a.id]?.priorityScore ?: 0
        // Comparing b before a gives descending order: scores 5 and 2 put the 5 first, and equal
        // scores return 0.
        return compareValues(scoreB, scoreA)
    }
}
