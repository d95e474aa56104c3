/*
 * Stand-in replacement for the app's backend server, not the real one.
 *
 * Rule-based decision classifier: scans message text for keyword signals (payment failures, money
 * movement, outages, degradation, blocked customers, urgency, noise such as channel joins and
 * heartbeats) and adds each matched signal's weights into six scores in 0..1. The route, bucket and
 * priority follow the same thresholds the app applies in DecisionScores.effectiveRoute, so the app
 * and this server agree on routing.
 */
package backend

import kotlin.math.ceil
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

internal class DecisionResult(
    val needsAction: Double,
    val customerBlocked: Double,
    val isNoise: Double,
    val revenueRisk: Double,
    val manualMoneyMove: Double,
    val needsEngineering: Double,
    val signals: List<String>,
    val matchedTerms: List<String>,
    val latencyMs: Int,
) {
    val route: String
        get() {
            val escalate = customerBlocked >= 0.70 || revenueRisk >= 0.75 || needsAction >= 0.55 || manualMoneyMove >= 0.65
            return when {
                isNoise >= 0.70 -> "ignore"
                needsEngineering >= 0.65 && escalate -> "page_eng"
                escalate -> "notify_ops"
                needsAction >= 0.35 && isNoise < 0.65 -> "digest_only"
                else -> "ignore"
            }
        }

    val bucket: String get() = if (route == "page_eng" || route == "notify_ops") "needs_action" else "hidden_noise"

    /**
     * 0-100 from the strongest action signal, as the app derives it when no score is sent; for a
     * message routed to ignore it is scaled down by the noise score, so a heartbeat that mentions
     * latency does not rank like a real alert.
     */
    val priorityScore: Int
        get() {
            val strongest = maxOf(needsAction, customerBlocked, manualMoneyMove, revenueRisk)
            val scaled = if (route == "ignore") strongest * (1.0 - isNoise) else strongest
            return (scaled * 100).toInt().coerceIn(0, 100)
        }

    fun toJson(): JSONObject = JSONObject().apply {
        put("needsAction", needsAction)
        put("customerBlocked", customerBlocked)
        put("isNoise", isNoise)
        put("revenueRisk", revenueRisk)
        put("manualMoneyMove", manualMoneyMove)
        put("needsEngineering", needsEngineering)
        put("route", route)
        put("latencyMs", latencyMs)
        put("model", DecisionScorer.MODEL)
        // Rules generate no text, so no output tokens are spent.
        put("outputTokens", 0)
        put("signals", JSONArray().apply { signals.forEach { put(it) } })
    }
}

internal object DecisionScorer {
    const val MODEL = "edgeops-stub-rules-v1"

    private enum class Dim { NEEDS_ACTION, CUSTOMER_BLOCKED, IS_NOISE, REVENUE_RISK, MONEY_MOVE, NEEDS_ENG }

    private class Signal(val label: String, val pattern: Regex, val weights: Map<Dim, Double>)

    private fun rx(p: String) = Regex(p, RegexOption.IGNORE_CASE)

    private val signals = listOf(
        Signal(
            "channel_membership",
            rx("""\bhas (joined|left) the (channel|group)\b|\bset the channel (topic|purpose)\b"""),
            mapOf(Dim.IS_NOISE to 0.95),
        ),
        Signal(
            "heartbeat",
            rx("""\bheartbeat\b|\bhealth[ -]?check (ok|passed|green)\b|\ball (systems )?(green|operational)\b|\bstatus:? ?ok\b|\bcron .* (succeeded|completed)\b"""),
            mapOf(Dim.IS_NOISE to 0.85),
        ),
        Signal(
            "chatter",
            rx("""^\s*(thanks|thank you|thx|ty|lol|nice|\+1|ok|okay|good morning|gm|lunch\??)[\s.!:)]*$"""),
            mapOf(Dim.IS_NOISE to 0.8),
        ),
        Signal(
            "payment_failure",
            rx("""\bpayments? (failed|failing|failures?|declin\w*|errors?)\b|\bcharges? (failed|failing)\b|\bcard_declined\b|\bdeclin(ed|es|ing)\b|\binsufficient[_ ]funds\b|\bchargebacks?\b|\bcheckout (errors?|failing|broken|down)\b"""),
            mapOf(Dim.REVENUE_RISK to 0.65, Dim.NEEDS_ACTION to 0.45, Dim.CUSTOMER_BLOCKED to 0.3),
        ),
        Signal(
            "money_movement",
            rx("""\brefunds?\b|\brefunded\b|\bpayouts?\b|\bwire transfer\b|\breimburse\w*|\bdouble[- ]charged\b|\bcharged twice\b|\bmanual(ly)? (charge|refund|adjust\w*|credit)\b|\bcredit (the|their) account\b"""),
            mapOf(Dim.MONEY_MOVE to 0.7, Dim.NEEDS_ACTION to 0.3, Dim.REVENUE_RISK to 0.2),
        ),
        Signal(
            "outage",
            rx("""\boutage\b|\b(is|are|primary|replica|database|db|server|service|cluster|node) down\b|\bconnection refused\b|\bunavailable\b|(?<![${'$'}€£\d.,]|\d[ -])\b5\d\d(s)?\b(?![.,]\d|[ -]\d)|\berror rate\b|\bsev ?[12]\b|\bp[01]\b|\bcrash(es|ed|ing)?\b|\btim(e|ing) ?outs?\b|\btiming out\b"""),
            mapOf(Dim.NEEDS_ENG to 0.75, Dim.NEEDS_ACTION to 0.55),
        ),
        Signal(
            "degradation",
            rx("""\blatency\b|\bslow(ness|er)?\b|\bdegraded\b|\bspik(e|es|ing)\b|\belevated\b|\bp9[59]\b|\bbacklog\b|\bqueue (depth|lag)\b"""),
            mapOf(Dim.NEEDS_ENG to 0.4, Dim.NEEDS_ACTION to 0.3),
        ),
        Signal(
            "customer_blocked",
            rx("""\b(can't|cannot|can not|unable to) (log ?in|sign ?in|check ?out|pay|access)\b|\blocked out\b|\bblocked\b|\bstuck\b|\bcustomers? (can't|cannot|are unable)\b"""),
            mapOf(Dim.CUSTOMER_BLOCKED to 0.7, Dim.NEEDS_ACTION to 0.25),
        ),
        Signal(
            "broad_impact",
            rx("""\b\d{1,3}(\.\d+)? ?(%|percent) of\b|\ball (customers|users|merchants|tenants)\b|\bmultiple (customers|merchants|tenants)\b|\bevery (customer|merchant)\b"""),
            mapOf(Dim.CUSTOMER_BLOCKED to 0.15, Dim.REVENUE_RISK to 0.1),
        ),
        Signal(
            "urgency",
            rx("""\burgent\b|\basap\b|\bimmediately\b|!!|\bescalat\w*|@channel|@here|<!channel>|<!here>"""),
            mapOf(Dim.NEEDS_ACTION to 0.2),
        ),
        Signal(
            "open_question",
            rx("""\?\s*$|\bcan (someone|anyone)\b|\banyone (know|seen|else)\b|\bplease (look|check|help)\b"""),
            mapOf(Dim.NEEDS_ACTION to 0.15),
        ),
        Signal(
            "resolved",
            rx("""\bresolved\b|\brecovered\b|\bback to normal\b|\bmitigated\b|\ball clear\b"""),
            mapOf(Dim.NEEDS_ACTION to -0.35, Dim.IS_NOISE to 0.35),
        ),
    )

    private val noiseSubtypes = setOf("channel_join", "channel_leave", "channel_topic", "channel_purpose", "bot_add", "bot_remove")

    /** Scores [text]; [subtype] and [isBot] come from Slack metadata when scoring a synced message. */
    fun score(text: String, subtype: String? = null, isBot: Boolean = false): DecisionResult {
        val started = System.nanoTime()
        val totals = HashMap<Dim, Double>()
        val matched = ArrayList<String>()
        val terms = LinkedHashSet<String>()
        for (signal in signals) {
            val hits = signal.pattern.findAll(text).map { it.value.trim().lowercase() }.toList()
            if (hits.isEmpty()) continue
            matched.add(signal.label)
            terms.addAll(hits)
            for ((dim, w) in signal.weights) totals[dim] = (totals[dim] ?: 0.0) + w
        }
        if (subtype != null && subtype in noiseSubtypes && "channel_membership" !in matched) {
            matched.add("channel_membership")
            totals[Dim.IS_NOISE] = (totals[Dim.IS_NOISE] ?: 0.0) + 0.95
        }
        val actionable = matched.any { it !in setOf("channel_membership", "heartbeat", "chatter", "resolved") }
        if (!actionable) {
            // Text with no operational signal is background chatter; automated posts more so.
            totals[Dim.IS_NOISE] = (totals[Dim.IS_NOISE] ?: 0.0) + if (isBot) 0.5 else 0.3
        } else {
            totals[Dim.NEEDS_ACTION] = (totals[Dim.NEEDS_ACTION] ?: 0.0) + 0.05
        }
        fun v(d: Dim) = ((totals[d] ?: 0.0).coerceIn(0.0, 1.0) * 1000).roundToInt() / 1000.0
        val elapsedMs = ceil((System.nanoTime() - started) / 1_000_000.0).toInt().coerceAtLeast(1)
        return DecisionResult(
            needsAction = v(Dim.NEEDS_ACTION),
            customerBlocked = v(Dim.CUSTOMER_BLOCKED),
            isNoise = v(Dim.IS_NOISE),
            revenueRisk = v(Dim.REVENUE_RISK),
            manualMoneyMove = v(Dim.MONEY_MOVE),
            needsEngineering = v(Dim.NEEDS_ENG),
            signals = matched,
            matchedTerms = terms.toList(),
            latencyMs = elapsedMs,
        )
    }

    /** One-line explanation of a score, or null when the message is routed away as noise. */
    fun diagnosis(result: DecisionResult): String? {
        if (result.bucket != "needs_action") return null
        val what = result.signals.filter { it !in setOf("urgency", "open_question", "broad_impact") }
            .joinToString(", ") { it.replace('_', ' ') }
            .ifBlank { "operational signals" }
        val terms = result.matchedTerms.take(4).joinToString(", ") { "\"$it\"" }
        return "Detected $what ($terms); routed to ${result.route} with priority ${result.priorityScore}."
    }
}
