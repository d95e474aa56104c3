/*
 * Records one redaction: its category, the original value and the token that replaces it.
 */
package com.example.data

data class RedactionEntry(
    val category: String,
    val originalValue: String,
    val replacementToken: String,
)
