/*
 * Compares incidents by looking up their ids in a precomputed score map.
 */
package com.example.viewmodel

// Orders incidents by descending priority score; incidents without scores count as 0.
internal class IncidentPriorityComparator<T>(
    private val scoresMap: Map<String, com.example.data.DecisionScores>
) : Comparator<com.example.data.Incident> {
    override fun compare(a: com.example.data.Incident, b: com.example.data.Incident): Int {
        val scoreB = scoresMap[b.id]?.priorityScore ?: 0
        val scoreA = scoresMap[a.id]?.priorityScore ?: 0
        // Comparing b before a gives descending order: scores 5 and 2 put the 5 first, and equal
        // scores return 0.
        return kotlin.comparisons.compareValues(scoreB, scoreA)
    }
}
