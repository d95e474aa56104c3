/*
 * Groups repeated incidents behind one representative for a single inbox row.
 */
package com.example.data

/**
 * Incidents that share one group key, shown together as a single inbox row.
 * [primary] is the representative incident, [occurrences] the full set, and
 * [scores] the decision scores for the group, or null when none are available.
 */
data class IncidentGroup(
    val groupKey: String,
    val primary: Incident,
    val occurrences: List<Incident>,
    val scores: DecisionScores? = null
) {
    /**
     * Derived on each read, so it always matches the current occurrences list.
     */
    val count: Int get() = occurrences.size
}
