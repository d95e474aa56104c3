/*
 * Stand-in replacement for the app's backend server, not the real one.
 *
 * Answers POST /api/investigate from the request alone. It accepts both request shapes the app
 * sends (the customConnectors form and the tools/availableTools form), classifies the scrubbed
 * incident text with the rule-based DecisionScorer, pulls evidence out of it (HTTP codes, error
 * identifiers, percentages, times, paths, regions, redaction placeholders), and "executes" every
 * listed tool by deriving a result from that evidence according to what the tool's name says it
 * does. Nothing is fetched from anywhere: each tool output says it was derived from the incident.
 */
package backend

import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

internal object Investigator {

    private class ToolSpec(val id: String, val name: String, val sourceLabel: String, val endpoint: String?)

    private class Evidence(
        val httpCodes: List<String>,
        val errorIds: List<String>,
        val percents: List<String>,
        val durations: List<String>,
        val times: List<String>,
        val paths: List<String>,
        val regions: List<String>,
        val versions: List<String>,
        val redactedKinds: Map<String, Int>,
    ) {
        fun highlights(): List<String> =
            httpCodes.map { "HTTP $it" } + errorIds + percents + durations + paths + regions + versions
    }

    private fun distinct(regex: Regex, text: String, group: Int = 0) =
        regex.findAll(text).map { it.groupValues[group] }.distinct().toList()

    private fun evidenceOf(text: String) = Evidence(
        httpCodes = distinct(Regex("""(?<![$\d.,]|\d[ -])\b([45]\d\d)s?\b(?![.,]\d|[ -]\d)"""), text, 1),
        errorIds = distinct(Regex("""\b[a-z]+(?:_[a-z0-9]+)+\b"""), text),
        percents = distinct(Regex("""\b\d{1,3}(?:\.\d+)?\s?%"""), text),
        durations = distinct(Regex("""\b\d+(?:\.\d+)?\s?(?:ms|s|sec|seconds|min|minutes)\b""", RegexOption.IGNORE_CASE), text),
        times = distinct(Regex("""\b(?:[01]?\d|2[0-3]):[0-5]\d(?:\s?(?:UTC|CET|CEST|GMT|[AP]M))?\b"""), text),
        paths = Regex("""(?<![\w/])/(?:v\d+|api)[\w/\-{}.]*""").findAll(text)
            .map { it.value.trimEnd('.', ',', ')') }.distinct().toList(),
        regions = distinct(Regex("""\b(?:us|eu|europe|asia|ap|sa|ca|me|af)-[a-z]+-?\d\b"""), text),
        versions = distinct(Regex("""\bv\d+\.\d+(?:\.\d+)?\b"""), text),
        redactedKinds = Regex("""\[Protected ([A-Za-z ]+)\]""").findAll(text).groupingBy { it.groupValues[1] }.eachCount(),
    )

    private fun categoryOf(signals: List<String>): String = when {
        "payment_failure" in signals -> "Payment processing failure"
        "outage" in signals -> "Service outage with elevated errors"
        "money_movement" in signals -> "Manual money movement request"
        "customer_blocked" in signals -> "Customer access blocked"
        "degradation" in signals -> "Performance degradation"
        "resolved" in signals -> "Recovered issue awaiting confirmation"
        signals.any { it in setOf("channel_membership", "heartbeat", "chatter") } -> "Informational noise"
        else -> "General operational report"
    }

    fun investigate(body: JSONObject): JSONObject {
        val incidentId = body.optStringStrict("incidentId")?.trim().orEmpty()
        val title = (body.optStringStrict("incidentTitle") ?: body.optStringStrict("title"))?.trim().orEmpty()
        val message = listOf("scrubbedMessagePreview", "scrubbedMessage", "scrubbedSummary", "message")
            .firstNotNullOfOrNull { key -> body.optStringStrict(key)?.takeIf { it.isNotBlank() } }
            ?.trim().orEmpty()
        if (title.isEmpty() && message.isEmpty()) {
            throw BadRequest("incidentTitle/title or scrubbedMessage/scrubbedMessagePreview/message is required")
        }
        if (message.length > 20_000) throw BadRequest("scrubbed message exceeds 20000 characters")
        val channelRaw = body.optStringStrict("channel")?.trim().orEmpty().ifEmpty { "#slack" }
        val channel = if (channelRaw.startsWith("#")) channelRaw else "#$channelRaw"
        val redactionCount = body.optIntStrict("redactionCount") ?: 0
        if (redactionCount < 0) throw BadRequest("redactionCount must not be negative")
        val severity = body.optStringStrict("severity")?.trim()?.uppercase().orEmpty()
        val tenantCount = body.optIntStrict("tenantCount")
        if (tenantCount != null && tenantCount < 0) throw BadRequest("tenantCount must not be negative")
        val customerRef = body.optStringStrict("customerRef")?.trim().orEmpty()

        val tools = collectTools(body)
        val requestedTotal = body.optIntStrict("totalToolsAvailable")
        if (requestedTotal != null && requestedTotal < 0) throw BadRequest("totalToolsAvailable must not be negative")

        val fullText = listOf(title, message).filter { it.isNotEmpty() }.joinToString("\n")
        val decision = DecisionScorer.score(fullText)
        val evidence = evidenceOf(fullText)
        val category = categoryOf(decision.signals)
        val shownTitle = title.ifEmpty { message.lineSequence().first().take(100) }

        val diagnosis = buildString {
            append(category).append(" reported in ").append(channel).append(": \"").append(shownTitle).append("\". ")
            val highlights = evidence.highlights()
            if (highlights.isNotEmpty()) {
                append("Evidence in the scrubbed message: ").append(highlights.take(6).joinToString(", ")).append(". ")
            } else {
                append("The scrubbed message carries no error codes, rates or paths to anchor the analysis. ")
            }
            evidence.times.firstOrNull()?.let { append("First reported time: ").append(it).append(". ") }
            if (decision.signals.isNotEmpty()) {
                append("Signals: ").append(decision.signals.joinToString(", ") { it.replace('_', ' ') }).append("; ")
            }
            append("routing ").append(decision.route).append(" at priority ").append(decision.priorityScore).append('.')
            if (severity.isNotEmpty() || tenantCount != null) {
                append(" Impact:")
                if (severity.isNotEmpty()) append(" severity ").append(severity)
                if (tenantCount != null) {
                    if (severity.isNotEmpty()) append(',')
                    append(' ').append(tenantCount).append(if (tenantCount == 1) " tenant" else " tenants").append(" affected")
                }
                append('.')
            }
            if (redactionCount > 0) {
                append(' ').append(redactionCount).append(if (redactionCount == 1) " value was" else " values were")
                    .append(" redacted on-device and not available to this analysis.")
            }
        }

        val toolResults = JSONArray()
        for (tool in tools) toolResults.put(execute(tool, decision, evidence, channel, severity, tenantCount, customerRef, redactionCount, message))

        val actions = recommendedActions(decision, evidence, channel, redactionCount, tools)
        val routeWords = when (decision.route) {
            "page_eng" -> "paging engineering"
            "notify_ops" -> "escalating to the ops on-call"
            "digest_only" -> "tracking it for today's digest"
            else -> "logging it"
        }
        val firstStep = actions.firstOrNull()?.replaceFirstChar { it.lowercase() }?.trimEnd('.')
        val updateIn = when (decision.route) { "page_eng" -> "within 30 minutes"; "notify_ops" -> "within 1 hour"; else -> "by end of day" }
        val reply = buildString {
            append("Thanks for flagging this in ").append(channel).append(". We're treating it as ")
                .append(category.replaceFirstChar { it.lowercase() }).append(" and ").append(routeWords).append('.')
            if (firstStep != null) append(" First step: ").append(firstStep).append('.')
            append(" Next update in this thread ").append(updateIn).append('.')
        }

        val result = JSONObject().apply {
            if (incidentId.isNotEmpty()) put("incidentId", incidentId)
            put("category", category)
            put("whatHappened", diagnosis)
            put("recommendedActions", JSONArray().apply { actions.forEach { put(it) } })
            put("suggestedSlackReply", reply)
            put("toolsUsed", toolResults)
            put("totalToolsAvailable", requestedTotal?.takeIf { it > 0 } ?: tools.size)
            put("decisionScores", decision.toJson())
            put("priorityScore", decision.priorityScore)
            put("bucket", decision.bucket)
            put("evidence", JSONArray().apply { evidence.highlights().forEach { put(it) } })
        }
        return JSONObject().apply {
            put("status", "completed")
            if (incidentId.isNotEmpty()) put("incidentId", incidentId)
            put("result", result)
        }
    }

    /** Merges tools[], customConnectors[] and availableTools[] into one list, deduplicated by id. */
    private fun collectTools(body: JSONObject): List<ToolSpec> {
        val out = LinkedHashMap<String, ToolSpec>()
        body.optArrayStrict("tools")?.let { arr ->
            for (i in 0 until arr.length()) {
                val t = arr.opt(i) as? JSONObject ?: throw BadRequest("tools[$i] must be a JSON object")
                val name = t.optString("name").trim()
                if (name.isEmpty()) throw BadRequest("tools[$i].name is required")
                val type = when (t.optString("sourceType").trim().lowercase()) {
                    "openapi" -> "OpenAPI"
                    "mcp", "" -> t.optString("category").trim().ifEmpty { "MCP" }
                    else -> t.optString("sourceType").trim()
                }
                val source = t.optString("sourceName").trim()
                val label = if (source.isEmpty()) type else "$type \u00b7 $source"
                out.putIfAbsent(name, ToolSpec(name, humanize(name), label, t.optString("endpointHint").trim().ifEmpty { null }))
            }
        }
        body.optArrayStrict("customConnectors")?.let { arr ->
            for (i in 0 until arr.length()) {
                val c = arr.opt(i) as? JSONObject ?: throw BadRequest("customConnectors[$i] must be a JSON object")
                val cid = c.optString("id").trim()
                val name = c.optString("name").trim()
                // service is the connector's endpoint URL, or a service label in older clients.
                val service = c.optString("service").trim()
                val endpoint = service.takeIf { it.startsWith("http://") || it.startsWith("https://") }
                val schema = c.optString("schema").trim()
                val type = when {
                    schema.equals("OPENAPI", ignoreCase = true) -> "OpenAPI"
                    schema.isEmpty() || schema.startsWith("MCP", ignoreCase = true) -> "MCP"
                    else -> schema
                }
                val label = listOf(type, name.ifEmpty { service.takeIf { endpoint == null }.orEmpty() })
                    .filter { it.isNotEmpty() }.joinToString(" \u00b7 ")
                // tool is an array of tool names, or a single tool name in older clients.
                val toolNames = when (val tool = c.opt("tool")) {
                    null, JSONObject.NULL -> emptyList()
                    is JSONArray -> (0 until tool.length()).map { j ->
                        (tool.opt(j) as? String)?.trim() ?: throw BadRequest("customConnectors[$i].tool[$j] must be a string")
                    }
                    is String -> listOf(tool.trim())
                    else -> throw BadRequest("customConnectors[$i].tool must be a string or an array of strings")
                }.filter { it.isNotEmpty() }
                if (toolNames.isEmpty()) {
                    // A connector without tool names is still queried once, as itself.
                    val id = cid.ifEmpty { name }
                    if (id.isEmpty()) throw BadRequest("customConnectors[$i] needs tool names, an id or a name")
                    out.putIfAbsent(id, ToolSpec(id, name.ifEmpty { humanize(id) }, label, endpoint))
                } else {
                    for (t in toolNames) out.putIfAbsent(t, ToolSpec(t, humanize(t), label, endpoint))
                }
            }
        }
        body.optArrayStrict("availableTools")?.let { arr ->
            for (i in 0 until arr.length()) {
                val name = (arr.opt(i) as? String)?.trim() ?: throw BadRequest("availableTools[$i] must be a string")
                if (name.isNotEmpty()) out.putIfAbsent(name, ToolSpec(name, humanize(name), "Cloud Run API", null))
            }
        }
        return out.values.toList()
    }

    private fun humanize(id: String) = id.replace('_', ' ').replace('-', ' ').lowercase().replaceFirstChar { it.uppercase() }

    private fun execute(
        tool: ToolSpec,
        decision: DecisionResult,
        ev: Evidence,
        channel: String,
        severity: String,
        tenantCount: Int?,
        customerRef: String,
        redactionCount: Int,
        message: String,
    ): JSONObject {
        val started = System.nanoTime()
        // Tool kind is read from the words of its id and name: "query_logs" is a log tool.
        val words = (tool.id + " " + tool.name).lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
        fun kind(vararg stems: String) = words.any { w -> stems.any { w.startsWith(it) } }
        fun list(xs: List<String>) = if (xs.isEmpty()) "none" else xs.joinToString(", ")
        val output = when {
            kind("log", "trace", "sentry", "error") -> {
                val terms = ev.httpCodes.map { "HTTP $it" } + ev.errorIds + ev.paths
                if (terms.isEmpty()) "Log search terms derived from the incident: none specific; searched $channel context for " +
                    "\"${decision.matchedTerms.take(3).joinToString("\", \"")}\"."
                else "Log query built from ${terms.size} error signature(s): ${terms.joinToString(", ")}" +
                    (ev.times.firstOrNull()?.let { ", window starting $it" } ?: "") + "."
            }
            kind("metric", "latency", "monitor", "datadog", "grafana", "prometheus", "dashboard", "apm") ->
                "Metrics cited in the incident \u2014 rates: ${list(ev.percents)}; durations: ${list(ev.durations)}; " +
                    "regions: ${list(ev.regions)}. Engineering need scored ${pct(decision.needsEngineering)}."
            kind("payment", "stripe", "charge", "billing", "invoice", "refund", "payout", "ledger") ->
                "Payment signals: ${list(decision.signals.filter { it in setOf("payment_failure", "money_movement") })}; " +
                    "decline/error codes: ${list(ev.errorIds)}. Revenue risk ${pct(decision.revenueRisk)}, " +
                    "manual money movement ${pct(decision.manualMoneyMove)}."
            kind("customer", "crm", "account", "tenant", "zendesk", "intercom", "user") ->
                "Customer impact: ${tenantCount?.let { "$it tenant(s)" } ?: "tenant count not supplied"}; " +
                    "customer reference ${if (customerRef.isNotEmpty()) "supplied" else "not supplied"}; " +
                    "blocked-customer score ${pct(decision.customerBlocked)}" +
                    (if (ev.redactedKinds.isNotEmpty()) "; redacted: ${ev.redactedKinds.entries.joinToString { "${it.value} ${it.key}" }}" else "") + "."
            kind("deploy", "release", "github", "gitlab", "git", "pipeline", "rollback", "change") ->
                if (ev.versions.isEmpty()) "No release or version identifiers in the scrubbed message; check the change log around ${ev.times.firstOrNull() ?: "the report time"}."
                else "Versions referenced: ${ev.versions.joinToString(", ")}; compare with the deploy history around ${ev.times.firstOrNull() ?: "the report time"}."
            kind("status", "health", "uptime", "pager", "incident", "oncall") ->
                "Routing ${decision.route} (priority ${decision.priorityScore})" +
                    (if (severity.isNotEmpty()) ", reported severity $severity" else "") +
                    "; affected paths: ${list(ev.paths)}."
            else -> {
                val words = message.split(Regex("""\W+""")).filter { it.length > 3 }.map { it.lowercase() }.distinct()
                "Called with the scrubbed payload (${message.length} chars, $redactionCount redaction(s)); " +
                    "key terms: ${list(words.take(5))}."
            }
        }
        val latency = ceil((System.nanoTime() - started) / 1_000_000.0).toInt().coerceAtLeast(1)
        return JSONObject().apply {
            put("toolId", tool.id)
            put("toolName", tool.name)
            put("sourceLabel", tool.sourceLabel)
            put("summaryOutput", "${tool.name}: $output")
            put("latencyMs", latency)
            tool.endpoint?.let { put("endpoint", it) }
            put("status", "ok")
        }
    }

    private fun pct(v: Double) = "${(v * 100).toInt()}%"

    private fun recommendedActions(
        decision: DecisionResult,
        ev: Evidence,
        channel: String,
        redactionCount: Int,
        tools: List<ToolSpec>,
    ): List<String> {
        val s = decision.signals
        val out = ArrayList<String>()
        if ("outage" in s) {
            val where = (ev.paths + ev.regions).take(2).joinToString(" in ").ifEmpty { "the affected service" }
            out.add("Page the on-call engineer for $where" + (if (ev.httpCodes.isNotEmpty()) " (HTTP ${ev.httpCodes.joinToString("/")})" else "") + ".")
            out.add("Roll back or pause the most recent deploy if errors started after it.")
        }
        if ("payment_failure" in s) {
            out.add("Check the payment processor status and the decline-code breakdown" +
                (if (ev.errorIds.isNotEmpty()) " for ${ev.errorIds.take(3).joinToString(", ")}" else "") + ".")
            out.add("Hold automatic payment retries until the cause is known, to avoid duplicate charges.")
        }
        if ("money_movement" in s) {
            out.add("Verify the transaction in the billing ledger before moving any money.")
            out.add("Get a second approver for the refund or adjustment and record it on the ticket.")
        }
        if ("customer_blocked" in s) out.add("Give the blocked customer(s) a workaround and an ETA in $channel.")
        if ("degradation" in s && "outage" !in s) {
            out.add("Watch latency and error dashboards" + (if (ev.percents.isNotEmpty()) " (reported ${ev.percents.joinToString(", ")})" else "") +
                " and escalate if it keeps rising.")
        }
        if ("resolved" in s) out.add("Confirm recovery with the reporter and close the incident once metrics stay normal.")
        if (out.isEmpty()) {
            out.add(if (decision.route == "ignore") "No action needed; keep the message out of the on-call queue."
                    else "Ask the reporter in $channel for error details and the time it started.")
        }
        if (redactionCount > 0) out.add("Open the original Slack message to see the $redactionCount redacted value(s) before contacting the customer.")
        if (tools.isNotEmpty()) out.add("Review the ${tools.size} connector result(s) attached to this investigation.")
        return out
    }
}
