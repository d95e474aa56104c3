/*
 * Turns Slack-formatted message text into plain text, then masks personal data in it on the
 * device. cleanSlackFormatting decodes HTML entities, unwraps Slack link, mention and markup
 * syntax, and collapses blank lines. deriveCleanTitle and redactLocally both pass their input
 * through it first. redactLocally applies regex rules in a fixed order to one shared working
 * string, so each rule only sees text that earlier rules left unmasked. It records each distinct
 * match as a RedactionEntry and returns the cleaned text alongside the masked text.
 */
package com.example.ai

import com.example.data.PrivacyShieldReport
import com.example.data.RedactionEntry

object LocalPrivacyShield {
    private val slackMailtoRegex = Regex("""<mailto:([^|>]+)(?:\|([^>]+))?>""", RegexOption.IGNORE_CASE)
    private val slackTelRegex = Regex("""<tel:([^|>]+)(?:\|([^>]+))?>""", RegexOption.IGNORE_CASE)
    private val slackLinkWithLabelRegex = Regex("""<(https?://[^|>]+)\|([^>]+)>""", RegexOption.IGNORE_CASE)
    private val slackBareLinkRegex = Regex("""<(https?://[^>]+)>""", RegexOption.IGNORE_CASE)
    private val slackChannelMentionRegex = Regex("""<#[A-Z0-9]+\|([^>]+)>""")
    private val slackUserMentionRegex = Regex("""<@[A-Z0-9]+(?:\|([^>]+))?>""")
    private val slackSpecialMentionRegex = Regex("""<!(here|channel|everyone)(?:\|[^>]+)?>""", RegexOption.IGNORE_CASE)
    private val slackDividerLineRegex = Regex("""(?m)^\s*[-=_*]{4,}\s*$""")
    private val slackBoldRegex = Regex("""\*([^*\n]+)\*""")
    /**
     * The lookarounds skip underscores inside words, so snake_case identifiers keep their
     * underscores.
     */
    private val slackItalicRegex = Regex("""(?<!\w)_([^_\n]+)_(?!\w)""")
    private val slackInlineCodeRegex = Regex("""`([^`\n]+)`""")
    private val multiBlankLinesRegex = Regex("""\n{3,}""")

    private val emailRegex = Regex("""[A-Za-z0-9._%+\-]+@[A-Za-z0-9.\-]+\.[A-Za-z]{2,}""")
    private val accountRegex = Regex("""\b(?:ACCT|ACC|CUST|USR|ORD|INV|CARD|TENANT|SHIP|FLT|CUS|SUB|INV|TXN)[-_][A-Z0-9]{3,18}\b""", RegexOption.IGNORE_CASE)
    /**
     * Matches four groups of four digits, each optionally followed by a space or hyphen, for
     * example "4111 1111 1111 1111".
     */
    private val cardDigitsRegex = Regex("""\b(?:\d{4}[\s\-]?){3}\d{4}\b""")
    private val phoneRegex = Regex("""(?<!\w)(?:\+\d{1,3}[\s\-.]?)?(?:\(?\d{2,4}\)?[\s\-.]?){2,4}\d{3,4}(?!\w)""")
    private val tokenRegex = Regex("""\b(?:sk_live|pk_live|xoxb|xoxp|xapp|tok|api_key|bearer)[-_][A-Za-z0-9\-]{8,64}\b""", RegexOption.IGNORE_CASE)

    fun cleanSlackFormatting(raw: String): String {
        if (raw.isBlank()) return ""

        // Entities are decoded first so the link and mention patterns below can see literal angle
        // brackets. The ampersand goes last, so a typed "&lt;" (sent as "&amp;lt;") stays as typed.
        var cleaned = raw.replace("\r\n", "\n")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")

        // Only the address is kept and any label is dropped, so the email stays visible to
        // emailRegex during redaction.
        cleaned = slackMailtoRegex.replace(cleaned) { match ->
            match.groupValues[1].trim()
        }
        // The label is kept when present: "<tel:+15551234|call me>" becomes "call me", and
        // "<tel:+15551234>" becomes "+15551234".
        cleaned = slackTelRegex.replace(cleaned) { match ->
            val label = match.groupValues[2]
            if (label.isBlank()) match.groupValues[1].trim() else label.trim()
        }
        // This must run before the bare-link rule, whose pattern would otherwise swallow "|label"
        // into the URL. A label that repeats the URL or starts with "http" is replaced by the URL
        // itself.
        cleaned = slackLinkWithLabelRegex.replace(cleaned) { match ->
            val url = match.groupValues[1].trim()
            val label = match.groupValues[2].trim()
            if (label.equals(url, ignoreCase = true) || label.startsWith("http", ignoreCase = true)) url else label
        }
        cleaned = slackBareLinkRegex.replace(cleaned) { match ->
            match.groupValues[1].trim()
        }
        cleaned = slackChannelMentionRegex.replace(cleaned) { match ->
            "#${match.groupValues[1].trim()}"
        }
        cleaned = slackUserMentionRegex.replace(cleaned) { match ->
            val name = match.groupValues[1].trim()
            // A mention without a display name becomes "@teammate".
            if (name.isNotBlank()) "@$name" else "@teammate"
        }
        cleaned = slackSpecialMentionRegex.replace(cleaned) { match ->
            "@${match.groupValues[1].lowercase()}"
        }
        // Divider lines are emptied rather than removed, and the multi-blank-line collapse below
        // absorbs the gaps they leave.
        cleaned = slackDividerLineRegex.replace(cleaned, "")
        cleaned = slackBoldRegex.replace(cleaned) { it.groupValues[1] }
        cleaned = slackItalicRegex.replace(cleaned) { it.groupValues[1] }
        cleaned = slackInlineCodeRegex.replace(cleaned) { it.groupValues[1] }

        return cleaned
            .replace(multiBlankLinesRegex, "\n\n")
            .trim()
    }

    /**
     * Tries the first non-blank line of the explicit title, capped at 120 chars. Otherwise it uses
     * the first non-blank message line, capped at 110. If both are empty, it falls back to a
     * channel-based text.
     */
    fun deriveCleanTitle(explicitTitle: String?, rawMessage: String, channel: String): String {
        val cleanedTitle = cleanSlackFormatting(explicitTitle.orEmpty())
            .lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotBlank() }
        if (!cleanedTitle.isNullOrBlank()) return cleanedTitle.take(120)

        val firstLine = cleanSlackFormatting(rawMessage)
            .lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()

        return if (firstLine.isNotBlank()) firstLine.take(110) else "New message in $channel"
    }

    fun redactLocally(rawMessage: String): PrivacyShieldReport {
        val cleanedRaw = cleanSlackFormatting(rawMessage)
        var scrubbed = cleanedRaw
        val entries = mutableListOf<RedactionEntry>()

        // Collects distinct matches against the current scrubbed text, then replaces every literal
        // occurrence of each one, so a value found once is masked everywhere.
        fun applyRule(regex: Regex, category: String, placeholder: String, predicate: (String) -> Boolean = { true }) {
            regex.findAll(scrubbed)
                .map { it.value }
                .filter(predicate)
                .distinct()
                .toList()
                .forEach { value ->
                    entries.add(RedactionEntry(category, value, placeholder))
                    scrubbed = scrubbed.replace(value, placeholder)
                }
        }

        // Emails go first so that their local parts and domains cannot be partly taken by the
        // token, account or phone rules.
        applyRule(emailRegex, "Email Address", "[Protected Email]")
        applyRule(tokenRegex, "API Token", "[Protected Token]")
        // Cards run before phones so that a 16-digit number is not labelled as a phone. They share
        // the account placeholder.
        applyRule(cardDigitsRegex, "Payment Card", "[Protected Account]")
        applyRule(accountRegex, "Account / Reference ID", "[Protected Account]")
        // Only digit runs of phone-like length with a leading "+" or separators count as phone numbers
        applyRule(phoneRegex, "Phone Number", "[Protected Phone]") { candidate ->
            val digits = candidate.count { it.isDigit() }
            // For example, "+1 555 123 4567" has 11 digits and a leading "+", so it counts, while
            // a bare "123456789" has no separator and is skipped.
            digits in 9..15 && (
                candidate.startsWith("+") ||
                candidate.any { it == '-' || it == ' ' || it == '(' || it == '.' }
            )
        }

        // cleanedRaw holds the unmasked text, so it still contains every redacted value.
        return PrivacyShieldReport(
            rawText = cleanedRaw,
            scrubbedText = scrubbed,
            redactions = entries
        )
    }
}
