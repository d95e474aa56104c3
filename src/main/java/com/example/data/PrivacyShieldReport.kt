/*
 * Pairs the raw text with its scrubbed form and the list of redactions.
 */
package com.example.data

data class PrivacyShieldReport(
    val rawText: String,
    val scrubbedText: String,
    val redactions: List<RedactionEntry>,
)
