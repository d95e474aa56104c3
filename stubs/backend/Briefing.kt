/*
 * Stand-in replacement for the app's backend server, not the real one.
 *
 * Builds the executive briefing for POST /api/briefing from the request alone: it sorts the threads
 * the app sent into needs-action, digest, noise and resolved groups using their bucket, route and
 * scores, ranks the actionable ones by priority, and writes a plain-text summary with counts,
 * titles, channels and local times in the requested time zone.
 */
package backend

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object BriefingComposer {
    const val MODEL = "edgeops-stub-briefing-rules-v1"

    private class Thread(
        val index: Int,
        val title: String,
        val channel: String,
        val count: Int,
        val group: String,
        val route: String?,
        val priority: Int,
        val replyCount: Int,
        val unanswered: Boolean,
        val createdAt: Instant?,
    )

    /** Parses and validates the request; throws [BadRequest] for anything the app would not send. */
    fun compose(body: JSONObject, now: Instant = Instant.now()): JSONObject {
        val workspaceName = body.optStringStrict("workspaceName")?.trim().orEmpty().ifEmpty { "the workspace" }
        val tzId = body.optStringStrict("timeZone")?.trim().orEmpty().ifEmpty { "UTC" }
        val zone = try {
            ZoneId.of(tzId, ZoneId.SHORT_IDS)
        } catch (e: Exception) {
            throw BadRequest("timeZone \"$tzId\" is not a known time zone id")
        }
        if (!body.has("threads")) throw BadRequest("threads is required (JSON array)")
        val arr = body.opt("threads") as? JSONArray ?: throw BadRequest("threads must be a JSON array")
        if (arr.length() > 500) throw BadRequest("threads may hold at most 500 entries")

        val threads = (0 until arr.length()).map { i ->
            val t = arr.opt(i) as? JSONObject ?: throw BadRequest("threads[$i] must be a JSON object")
            parseThread(i, t)
        }

        val timeOnly = DateTimeFormatter.ofPattern("HH:mm", Locale.US).withZone(zone)
        val dayAndTime = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.US).withZone(zone)
        val today = now.atZone(zone).toLocalDate()
        // Times from today show as HH:mm; older ones carry their date too.
        fun since(at: Instant) = (if (at.atZone(zone).toLocalDate() == today) timeOnly else dayAndTime).format(at)
        val stamp = DateTimeFormatter.ofPattern("EEE d MMM yyyy, HH:mm zzz", Locale.US).withZone(zone)

        val action = threads.filter { it.group == "action" }
            .sortedWith(compareByDescending<Thread> { it.priority }.thenBy { it.createdAt ?: Instant.MAX }.thenBy { it.index })
        val digest = threads.filter { it.group == "digest" }.sortedByDescending { it.priority }
        val noise = threads.filter { it.group == "noise" }
        val resolved = threads.filter { it.group == "resolved" }
        val totalMessages = threads.sumOf { it.count }

        val text = StringBuilder()
        text.append("Executive briefing for ").append(workspaceName).append(" \u00b7 ").append(stamp.format(now)).append('\n')
        if (threads.isEmpty()) {
            text.append("No Slack threads were included in this window, so nothing needs attention right now.")
        } else {
            text.append(plural(threads.size, "thread")).append(" reviewed (").append(plural(totalMessages, "message")).append("): ")
                .append(action.size).append(" need action, ")
                .append(digest.size).append(" for the digest, ")
                .append(noise.size).append(" hidden as noise, ")
                .append(resolved.size).append(" resolved.\n")

            if (action.isNotEmpty()) {
                val unanswered = action.count { it.unanswered }
                text.append("\nNeeds action now")
                if (unanswered > 0) text.append(" (").append(unanswered).append(" still unanswered)")
                text.append(":\n")
                action.take(5).forEachIndexed { n, t ->
                    text.append(n + 1).append(". ").append(t.title).append(" (").append(t.channel).append(") \u2014 priority ").append(t.priority)
                    t.route?.let { text.append(", ").append(routeLabel(it)) }
                    if (t.unanswered) {
                        text.append(", unanswered")
                        t.createdAt?.let { text.append(" since ").append(since(it)) }
                    } else {
                        text.append(", ").append(plural(t.replyCount, "reply", "replies"))
                    }
                    text.append('\n')
                }
                if (action.size > 5) text.append("\u2026and ").append(action.size - 5).append(" more actionable thread(s).\n")
            } else {
                text.append("\nNothing needs action right now.\n")
            }
            if (digest.isNotEmpty()) {
                text.append("\nFor the digest: ").append(digest.take(3).joinToString("; ") { "${it.title} (${it.channel})" })
                if (digest.size > 3) text.append("; +").append(digest.size - 3).append(" more")
                text.append(".\n")
            }
            if (noise.isNotEmpty()) {
                val channels = noise.map { it.channel }.distinct()
                text.append("\nSuppressed noise: ").append(plural(noise.size, "thread")).append(" in ").append(channels.joinToString(", ")).append(".\n")
            }
            if (resolved.isNotEmpty()) {
                text.append("\nResolved: ").append(resolved.take(3).joinToString("; ") { it.title }).append(".\n")
            }
            val busiest = threads.groupBy { it.channel }.maxByOrNull { (_, ts) -> ts.sumOf { it.count } }
            if (busiest != null && threads.size > 1) {
                text.append("\nBusiest channel: ").append(busiest.key).append(" (").append(plural(busiest.value.sumOf { it.count }, "message")).append(").")
            }
        }

        return JSONObject().apply {
            put("briefing", text.toString().trim())
            put("modelUsed", MODEL)
            put("workspaceName", workspaceName)
            put("timeZone", zone.id)
            put("generatedAt", now.toString())
            put("threadCount", threads.size)
            put("needsActionCount", action.size)
            put("digestCount", digest.size)
            put("noiseCount", noise.size)
            put("resolvedCount", resolved.size)
            put("topThreads", JSONArray().apply { action.take(5).forEach { put(threadKey(arr, it.index)) } })
        }
    }

    private fun threadKey(arr: JSONArray, index: Int): String {
        val t = arr.getJSONObject(index)
        return t.optString("groupKey").ifBlank { t.optString("latestId") }.ifBlank { "thread_${index + 1}" }
    }

    private fun parseThread(i: Int, t: JSONObject): Thread {
        val channelRaw = t.optString("channel").trim().ifEmpty { "#slack" }
        val channel = if (channelRaw.startsWith("#")) channelRaw else "#$channelRaw"
        val summary = t.optString("scrubbedSummary").trim()
        val title = t.optString("title").trim()
            .ifEmpty { summary.lineSequence().firstOrNull().orEmpty().take(80) }
            .ifEmpty { "Untitled thread in $channel" }
        val route = t.optString("route").trim().ifEmpty { null }
        val bucket = t.optString("bucket").trim()
        val count = t.optInt("count", 1).coerceAtLeast(1)
        val replyCount = t.optInt("replyCount", 0).coerceAtLeast(0)
        val unanswered = if (t.has("unanswered")) t.optBoolean("unanswered", replyCount == 0) else replyCount == 0
        // Scores arrive as integer percents; a missing priority falls back to the strongest one.
        val priority = if (t.has("priorityScore")) t.optInt("priorityScore", 0) else
            listOf("needsAction", "customerBlocked", "revenueRisk", "manualMoneyMove").maxOf { t.optInt(it, 0) }
        val createdAt = t.optString("createdAtIso").trim().takeIf { it.isNotEmpty() }?.let {
            try {
                Instant.parse(it)
            } catch (e: Exception) {
                throw BadRequest("threads[$i].createdAtIso \"$it\" is not an ISO-8601 instant")
            }
        }
        val group = when {
            t.optBoolean("resolved", false) -> "resolved"
            route == "ignore" || (route == null && bucket == "hidden_noise") -> "noise"
            route == "digest_only" -> "digest"
            route == "page_eng" || route == "notify_ops" -> "action"
            bucket == "hidden_noise" -> "noise"
            else -> "action"
        }
        return Thread(i, title, channel, count, group, route, priority.coerceIn(0, 100), replyCount, unanswered, createdAt)
    }

    private fun routeLabel(route: String) = when (route) {
        "page_eng" -> "page engineering"
        "notify_ops" -> "notify ops"
        "digest_only" -> "digest"
        "ignore" -> "ignored"
        else -> route
    }

    private fun plural(n: Int, one: String, many: String = one + "s") = "$n ${if (n == 1) one else many}"
}
