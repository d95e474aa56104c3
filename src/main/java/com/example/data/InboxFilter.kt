/*
 * Inbox filter choices, each paired with a human-readable label string.
 */
package com.example.data

enum class InboxFilter(val label: String) {
    NEEDS_ACTION("Needs Action"),
    ALL("All"),
    HIDDEN_NOISE("Hidden Noise")
}
