/*
 * Builds string keys that decide which incidents fall into the same group.
 */
package com.example.data

/**
 * Stateless apart from the compiled entity pattern.
 */
object IncidentGrouper {
    // Captures the entity named after "Business:", "Account:" or "Job ID:" in a message body
    private val entityRegex = Regex("""(?:Business|Account|Job ID):\s*([^\n(•]+)""", RegexOption.IGNORE_CASE)

    /**
     * Builds a grouping key from the lowercased channel, the title with its
     * bracketed prefix and long hex ids removed, and a short entity hint from
     * the raw message when one is present.
     */
    fun buildKey(incident: Incident, cleanTitle: String): String {
        // The title is lowercased before the regexes run because they match only lowercase
        // letters, e.g. "[Prod] Payment failed deadbeef1234" becomes "payment failed".
        val titleKey = cleanTitle.lowercase()
            .replace(Regex("""^\[[a-z0-9 _.-]{2,32}\]\s*"""), "")
            .replace(Regex("""\b[0-9a-f]{8,}\b"""), "")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .take(56)
        // The captured entity ends at a newline, "(" or "•". With no match the hint is empty.
        val entityHint = entityRegex.find(incident.rawMessage)
            ?.groupValues?.getOrNull(1)?.trim()?.lowercase()?.take(32) ?: ""
        // Gives keys like "#ops|payment failed|acme".
        return "${incident.channel.lowercase()}|$titleKey|$entityHint"
    }
}
