/*
 * Routes operations-alert AI work through Firebase AI Logic generative models, and falls back to
 * fixed local text when those models fail. Three models are built lazily: a triage model that
 * prefers on-device inference, a cloud-only investigation model that returns JSON matching a
 * schema, and a chat model that also prefers on-device. Triage first computes a keyword heuristic,
 * then lets the model's four labelled lines override it field by field. Investigation tries the
 * Cloud Run client first and prompts the cloud model only if that fails. The chat methods pass the
 * growing streamed text to onChunk, and coroutine cancellation is rethrown except for timeouts.
 */
package com.example.ai

import android.util.Log
import com.example.data.CloudInvestigationResult
import com.example.data.CloudRunInvestigatorClient
import com.example.data.Connector
import com.example.data.Incident
import com.example.data.IncidentSeverity
import com.example.data.InferenceSourceType
import com.example.data.LocalTriageResult
import com.example.data.investigateCloudRun
import com.google.firebase.Firebase
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.InferenceMode
import com.google.firebase.ai.InferenceSource
import com.google.firebase.ai.OnDeviceConfig
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.Schema
import com.google.firebase.ai.type.generationConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Hybrid AI Coordinator using Firebase AI Logic SDK.
 */
class HybridAiService(
    private val cloudRunClient: CloudRunInvestigatorClient = CloudRunInvestigatorClient()
) {
    // Local Hybrid Triage model
    private val hybridTriageModel by lazy {
        // The model is built on first access, so the default Firebase app must already exist when
        // triage first runs. PREFER_ON_DEVICE lets the SDK choose where to run, and callers read
        // the actual location from response.inferenceSource.
        Firebase.ai(backend = GenerativeBackend.googleAI()).generativeModel(
            modelName = "gemini-3.5-flash-lite",
            generationConfig = generationConfig {
                // The low temperature keeps the labelled-line format more repeatable for
                // parseTriageLines. The 256-token cap is set in both the cloud config and the
                // on-device config.
                temperature = 0.2f
                maxOutputTokens = 256
            },
            onDeviceConfig = OnDeviceConfig(
                mode = InferenceMode.PREFER_ON_DEVICE,
                maxOutputTokens = 256
            )
        )
    }

    // Gemini 4 Hydrogen schema
    private val cloudInvestigationSchema = Schema.obj(
        properties = mapOf(
            "whatHappened" to Schema.string("Plain-English 2-3 sentence diagnosis explaining what happened without technical jargon."),
            "recommendedActions" to Schema.array(
                items = Schema.string(),
                description = "2 to 3 concise, practical next steps."
            ),
            "suggestedReply" to Schema.string(
                description = "Friendly, concise reply draft the operator can copy into Slack."
            )
        )
    )

    // Gemini 4 Hydrogen model
    private val cloudInvestigationModel by lazy {
        // ONLY_IN_CLOUD means this model never runs on device. It is used only after the Cloud Run
        // attempt fails, so it is built only on that path.
        Firebase.ai(backend = GenerativeBackend.googleAI()).generativeModel(
            modelName = "gemini-4-hydrogen",
            generationConfig = generationConfig {
                // The JSON type and schema ask for an object with whatHappened, recommendedActions
                // and suggestedReply. runCloudInvestigation still reads every field with an opt*
                // default, because any of them may be missing.
                responseMimeType = "application/json"
                responseSchema = cloudInvestigationSchema
                temperature = 0.25f
            },
            onDeviceConfig = OnDeviceConfig(
                mode = InferenceMode.ONLY_IN_CLOUD
            )
        )
    }

    // Chat model for streaming operator queries
    private val streamingChatModel by lazy {
        // This model is shared by both streaming chat methods. Its 384-token cap gives more room
        // than triage's 256 for bullet-style answers.
        Firebase.ai(backend = GenerativeBackend.googleAI()).generativeModel(
            modelName = "gemini-3.5-flash-lite",
            generationConfig = generationConfig {
                temperature = 0.3f
                maxOutputTokens = 384
            },
            onDeviceConfig = OnDeviceConfig(
                mode = InferenceMode.PREFER_ON_DEVICE,
                maxOutputTokens = 384
            )
        )
    }

    /**
     * Answers one operator question about a single alert. onChunk receives the full text so far
     * rather than only the new piece, so a UI can replace what it shows instead of appending.
     * Returns the final trimmed text and its source tag.
     */
    suspend fun streamTriageChat(
        title: String,
        channel: String,
        scrubbedMessage: String,
        occurrenceCount: Int,
        userPrompt: String,
        historyText: String,
        onChunk: (String, String) -> Unit
    ): Pair<String, String> {
        // Example: occurrenceCount 3 in "#ops" gives "This alert occurred 3 times recently in
        // #ops.". A count of 1, 0 or below gives only the channel line.
        val groupContext = if (occurrenceCount > 1) {
            "This alert occurred $occurrenceCount times recently in $channel."
        } else {
            "Channel: $channel."
        }

        val promptBuilder = StringBuilder()
        promptBuilder.appendLine("You are EdgeOps, a fast, calm operations copilot. Be concise (2-4 sentences or short bullets), plain English, zero jargon.")
        promptBuilder.appendLine("Alert: $title")
        promptBuilder.appendLine(groupContext)
        // The caps bound the prompt size: at most 1200 characters of the message and 600 of
        // history. The history block is left out entirely when it is blank or whitespace.
        promptBuilder.appendLine("Scrubbed details: ${scrubbedMessage.take(1200)}")
        if (historyText.isNotBlank()) {
            promptBuilder.appendLine("Recent conversation:")
            promptBuilder.appendLine(historyText.take(600))
        }
        promptBuilder.appendLine("Operator question: $userPrompt")

        val prompt = promptBuilder.toString()
        val streamedText = StringBuilder()
        // The tag starts as cloud and switches to on-device the first time a non-empty chunk
        // reports ON_DEVICE. It never switches back within the same call.
        var sourceTag = "Cloud · gemini-3.5-flash-lite"

        try {
            // collect suspends until the stream ends. Chunks with null or empty text are skipped
            // and do not trigger onChunk.
            streamingChatModel.generateContentStream(prompt).collect { response ->
                val text = response.text ?: ""
                if (text.isNotEmpty()) {
                    if (response.inferenceSource == InferenceSource.ON_DEVICE) {
                        sourceTag = "On-Device · Gemini Nano"
                    }
                    streamedText.append(text)
                    onChunk(streamedText.toString(), sourceTag)
                }
            }
            // Trimming happens only here; the chunks already sent to onChunk are untrimmed. A
            // stream of only whitespace falls through to the fallback even though onChunk may
            // already have shown it.
            val finalOutput = streamedText.toString().trim()
            if (finalOutput.isNotBlank()) {
                return finalOutput to sourceTag
            }
        } catch (e: Exception) {
            // Rethrowing cancellation keeps the caller's coroutine cancellation working. Any other
            // exception, including one thrown by onChunk itself, is logged and leads to the
            // fallback.
            if (e is CancellationException) throw e
            Log.w(TAG, "Streaming chat fallback: ${e.message}")
        }

        // The fallback is chosen by keyword. A prompt containing "reply" in any case, such as
        // "Draft a Reply", gets the team message. Any other prompt gets a summary naming the
        // channel and title, plus the count when it is above 1.
        val fallbackText = if (userPrompt.contains("reply", ignoreCase = true)) {
            "Hi team, we've flagged this alert in $channel and are checking the details now. We'll follow up with an update shortly."
        } else {
            "This alert in $channel (${title}) looks actionable${if (occurrenceCount > 1) " and has repeated $occurrenceCount times" else ""}. Review the latest record and confirm whether manual approval or retry is needed."
        }
        // The fallback goes through onChunk once, with the same tag that is returned, so callers
        // handle it exactly like streamed text.
        onChunk(fallbackText, "On-Device · Offline Ready")
        return fallbackText to "On-Device · Offline Ready"
    }

    /**
     * Uses the same streaming, tagging and fallback flow as streamTriageChat, but the prompt
     * covers the whole workspace digest instead of one alert.
     */
    suspend fun streamWorkspaceCopilotChat(
        workspaceName: String,
        scrubbedDigestContext: String,
        userPrompt: String,
        historyText: String,
        onChunk: (String, String) -> Unit
    ): Pair<String, String> {
        val promptBuilder = StringBuilder()
        promptBuilder.appendLine("You are EdgeOps Copilot for workspace '$workspaceName'. You know every active operations alert across all connected Slack channels.")
        promptBuilder.appendLine("Be concise, calm, plain English, and actionable (short bullets or 2-4 crisp sentences, zero raw developer jargon).")
        promptBuilder.appendLine("Active locally-scrubbed alerts (highest priority first):")
        // Only the first 2800 characters of the digest are kept. If the caller orders the digest
        // highest priority first, as the prompt says, this cut drops the lowest-priority entries.
        promptBuilder.appendLine(scrubbedDigestContext.take(2800))
        if (historyText.isNotBlank()) {
            promptBuilder.appendLine("Recent conversation:")
            promptBuilder.appendLine(historyText.take(600))
        }
        promptBuilder.appendLine("Operator question: $userPrompt")

        val prompt = promptBuilder.toString()
        val streamedText = StringBuilder()
        var sourceTag = "Cloud · gemini-3.5-flash-lite"

        try {
            streamingChatModel.generateContentStream(prompt).collect { response ->
                val text = response.text ?: ""
                if (text.isNotEmpty()) {
                    if (response.inferenceSource == InferenceSource.ON_DEVICE) {
                        sourceTag = "On-Device · Gemini Nano"
                    }
                    streamedText.append(text)
                    onChunk(streamedText.toString(), sourceTag)
                }
            }
            val finalOutput = streamedText.toString().trim()
            if (finalOutput.isNotBlank()) {
                return finalOutput to sourceTag
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.w(TAG, "Workspace Copilot stream fallback: ${e.message}")
        }

        // The fallback text is fixed and ignores the prompt and the history; only the workspace
        // name changes.
        val fallbackText = "Here's your quick $workspaceName pulse from locally cached alerts: focus on the top Urgent items in Needs Action first, especially overdue compliance verifications and pending AdPay budget reconciliations."
        onChunk(fallbackText, "On-Device · Offline Ready")
        return fallbackText to "On-Device · Offline Ready"
    }

    /**
     * Returns a result for every outcome unless the coroutine itself is cancelled. Blank model
     * output keeps the heuristic fields with the model's source, parseable output overrides them,
     * and errors or timeouts return the heuristic tagged LOCAL_OFFLINE_GUARD. isOnline is used
     * only in the log message.
     */
    suspend fun runLocalTriage(
        title: String,
        channel: String,
        scrubbedMessage: String,
        isOnline: Boolean
    ): LocalTriageResult {
        // The heuristic is computed before the model call because it serves two roles. It is the
        // per-field fallback during parsing and the whole answer on error.
        val localHeuristic = buildOfflineTriageFallback(title, channel, scrubbedMessage)
        val triagePrompt = """
            You are EdgeOps on-device triage running on Gemini Nano.
            Classify whether this Slack message is routine NOISE or an ACTIONABLE issue, summarize it plainly, and draft a brief helpful reply.
            Channel: $channel
            Title: $title
            Scrubbed Message: $scrubbedMessage

            Respond in exactly 4 lines:
            VERDICT: NOISE or ACTIONABLE
            SEVERITY: HIGH, MEDIUM, LOW, or NOISE
            SUMMARY: <one crisp plain-English sentence>
            REPLY: <one friendly 1-2 sentence reply draft>
        """.trimIndent()

        return try {
            // 25 seconds is the limit. withTimeout throws TimeoutCancellationException, which is a
            // CancellationException subclass, so the catch below must tell it apart from a real
            // cancellation.
            val response = withTimeout(25_000L) {
                hybridTriageModel.generateContent(triagePrompt)
            }
            val rawText = response.text?.trim().orEmpty()
            // ON_DEVICE maps to ON_DEVICE_NANO, and any other inference source maps to
            // CLOUD_FALLBACK.
            val executedOnDevice = response.inferenceSource == InferenceSource.ON_DEVICE
            
            val sourceType = if (executedOnDevice) {
                InferenceSourceType.ON_DEVICE_NANO
            } else {
                InferenceSourceType.CLOUD_FALLBACK
            }
            val detail = if (executedOnDevice) {
                "Executed locally on Gemini Nano (AICore)"
            } else {
                "Hybrid PREFER_ON_DEVICE (scrubbed payload)"
            }
            
            if (rawText.isBlank()) {
                // Blank output still reports where the model ran, but every classification field
                // comes from the heuristic.
                localHeuristic.copy(sourceType = sourceType, detail = detail)
            } else {
                parseTriageLines(
                    rawOutput = rawText,
                    fallback = localHeuristic,
                    sourceType = sourceType,
                    detail = detail
                )
            }
        } catch (t: Exception) {
            if (t is CancellationException) {
                // The timeout check sits inside the cancellation branch because a timeout is
                // itself a CancellationException. Only an outer cancellation reaches the rethrow.
                if (t is TimeoutCancellationException) {
                    Log.w(TAG, "Hybrid triage timed out; using local offline shield result", t)
                    localHeuristic.copy(
                        sourceType = InferenceSourceType.LOCAL_OFFLINE_GUARD,
                        detail = "On-Device · Private"
                    )
                } else {
                    throw t
                }
            } else {
                // Any other exception, such as a network or availability error, gives the same
                // heuristic result as a timeout.
                Log.w(TAG, "Hybrid triage fell back to local mode (online=$isOnline): ${t.message}")
                localHeuristic.copy(
                    sourceType = InferenceSourceType.LOCAL_OFFLINE_GUARD,
                    detail = "On-Device · Private"
                )
            }
        }
    }

    /**
     * Redacts the raw message, then tries Cloud Run. The cloud model is asked only if the Cloud
     * Run Result is a failure. A timeout becomes Result.failure with a fixed message, and a real
     * cancellation is rethrown.
     */
    suspend fun runCloudInvestigation(
        incident: Incident,
        customConnectors: List<Connector>
    ): Result<CloudInvestigationResult> {
        // Redaction runs once. The same scrubbed text feeds both Cloud Run and the fallback
        // prompt, and Cloud Run also receives the redaction count.
        val scrubResult = LocalPrivacyShield.redactLocally(incident.rawMessage)
        val safePayload = scrubResult.scrubbedText

        // Try Cloud Run endpoint first
        val cloudRunAttempt = cloudRunClient.investigateCloudRun(
            incident = incident,
            scrubbedMessage = safePayload,
            redactionCount = scrubResult.redactions.size,
            customConnectors = customConnectors
        )
        // A successful Cloud Run Result is returned unchanged. Its failure is only logged and is
        // never returned, even if the fallback also fails.
        if (cloudRunAttempt.isSuccess) {
            return cloudRunAttempt
        }

        Log.w(
            TAG,
            "Cloud Run /api/investigate fallback triggered (${cloudRunAttempt.exceptionOrNull()?.message}); using Firebase AI Logic"
        )

        // Fallback to Firebase AI Logic
        val investigationPrompt = """
            You are EdgeOps Cloud Investigator. Analyze this ALREADY-REDACTED Slack message (contains zero PII).
            Channel: ${incident.channel}
            Title: ${incident.title}
            Scrubbed Message: $safePayload

            Return clean JSON matching the schema with:
            - Plain-English "whatHappened" diagnosis (2-3 clear sentences)
            - 2-3 practical "recommendedActions"
            - A concise, polite "suggestedReply" the operator can copy and paste into Slack
        """.trimIndent()

        return try {
            val response = withTimeout(45_000L) {
                cloudInvestigationModel.generateContent(investigationPrompt)
            }
            // A null text becomes an exception so it is reported through Result.failure. Text that
            // is not JSON makes JSONObject throw, and that error reaches the caller the same way.
            val jsonText = response.text
                ?: throw IllegalStateException("Cloud Investigation returned an empty response.")
            val parsedJson = JSONObject(jsonText)

            // optString returns an empty string for a missing key, so a missing or blank diagnosis
            // becomes a generic sentence naming the title.
            val diagnosis = parsedJson.optString("whatHappened").ifBlank {
                "Analysis completed for ${incident.title}."
            }
            val actionsArr = parsedJson.optJSONArray("recommendedActions")
            // Entries are trimmed and blank ones dropped, and a missing or non-array value gives
            // an empty list. Example: ["Retry", " ", "Check logs "] becomes ["Retry", "Check
            // logs"].
            val parsedActions = buildList {
                if (actionsArr != null) {
                    for (i in 0 until actionsArr.length()) {
                        val action = actionsArr.optString(i).trim()
                        if (action.isNotBlank()) {
                            add(action)
                        }
                    }
                }
            }
            // The reply is chosen in order: the model's non-blank reply, then the incident's own
            // suggestedReply if it is not blank, then the fixed sentence.
            val parsedReply = parsedJson.optString("suggestedReply").takeIf {
                it.isNotBlank()
            } ?: incident.suggestedReply.ifBlank {
                "Thanks for reporting this in ${incident.channel}. We reviewed the issue and are following up shortly."
            }

            // On this path no tools run, so the executed tools are empty and the count is 0.
            Result.success(
                CloudInvestigationResult(
                    diagnosis = diagnosis,
                    toolsExecuted = emptyList(),
                    totalToolsAvailable = 0,
                    recommendedActions = parsedActions,
                    suggestedReply = parsedReply,
                    backendSourceLabel = "Firebase AI Logic · Cloud Gemini"
                )
            )
        } catch (t: Exception) {
            if (t is CancellationException) {
                if (t is TimeoutCancellationException) {
                    // The timeout exception is replaced by an IllegalStateException carrying a
                    // user-facing message.
                    Result.failure(IllegalStateException("Investigation timed out. Please try again."))
                } else {
                    throw t
                }
            } else {
                Log.w(TAG, "Firebase AI Logic fallback failed: ${t.message}", t)
                Result.failure(t)
            }
        }
    }

    /**
     * Each label is matched case-insensitively at the start of a trimmed line; the first matching
     * line wins, and its text after the first colon is taken. Example: "verdict: actionable"
     * yields "ACTIONABLE".
     */
    private fun parseTriageLines(
        rawOutput: String,
        fallback: LocalTriageResult,
        sourceType: InferenceSourceType,
        detail: String
    ): LocalTriageResult {
        val lines = rawOutput.lines().map { it.trim() }

        val verdictRaw = lines.firstOrNull {
            it.startsWith("VERDICT:", ignoreCase = true)
        }?.substringAfter(":")?.trim()?.uppercase()

        val severityRaw = lines.firstOrNull {
            it.startsWith("SEVERITY:", ignoreCase = true)
        }?.substringAfter(":")?.trim()?.uppercase()

        val summaryRaw = lines.firstOrNull {
            it.startsWith("SUMMARY:", ignoreCase = true)
        }?.substringAfter(":")?.trim()

        val replyRaw = lines.firstOrNull {
            it.startsWith("REPLY:", ignoreCase = true)
        }?.substringAfter(":")?.trim()

        // NOISE is checked before ACTION, so a verdict like "NOISE, NOT ACTIONABLE" counts as
        // noise. A verdict with neither word, or no VERDICT line at all, keeps the heuristic's
        // decision.
        val isNoise = when {
            verdictRaw?.contains("NOISE") == true -> true
            verdictRaw?.contains("ACTION") == true -> false
            else -> fallback.isNoiseSuppressed
        }

        // Noise forces NOISE severity even if the SEVERITY line says HIGH. Otherwise any SEVERITY
        // line goes to IncidentSeverity.fromRaw, including a blank one, and only a missing line
        // uses the heuristic severity.
        val severity = when {
            isNoise -> IncidentSeverity.NOISE
            severityRaw != null -> IncidentSeverity.fromRaw(severityRaw)
            else -> fallback.severity
        }

        // Summary and reply fall back independently, so one result can mix model and heuristic
        // fields.
        val summary = summaryRaw?.takeIf { it.isNotBlank() } ?: fallback.triageSummary
        val reply = replyRaw?.takeIf { it.isNotBlank() } ?: fallback.suggestedReply

        return LocalTriageResult(
            isNoiseSuppressed = isNoise,
            severity = severity,
            triageSummary = summary,
            suggestedReply = reply,
            sourceType = sourceType,
            detail = detail
        )
    }

    /**
     * Keyword-based local noise and severity classifier used as the offline fallback.
     */
    private fun buildOfflineTriageFallback(
        title: String,
        channel: String,
        scrubbedMessage: String
    ): LocalTriageResult {
        // The title, message and channel are joined and lowercased so keywords match in any case
        // and in any of the three. Matching is by plain substring, so a keyword also matches
        // inside a longer word.
        val fullText = "$title $scrubbedMessage $channel".lowercase()

        val noiseSignals = listOf(
            "joined the channel", "has joined", "left the channel",
            "cronbot", "heartbeat", "uptimebot", "no action needed",
            "0 warnings", "routine", "newsletter", "digest", "ops-noise", "marketing-bot"
        )

        // Noise is checked first and wins. A text containing both "heartbeat" and "outage" is
        // classed as NOISE, not HIGH.
        val isNoise = noiseSignals.any { fullText.contains(it) }

        val isHigh = if (!isNoise) {
            listOf("urgent", "p1", "outage", "down", "charged twice", "failed", "error", "broken", "401", "500")
                .any { fullText.contains(it) }
        } else {
            false
        }

        // Example: "Payment failed" in "#billing" with no noise keyword becomes HIGH. The same
        // text without any high keyword would be MEDIUM.
        val severity = when {
            isNoise -> IncidentSeverity.NOISE
            isHigh -> IncidentSeverity.HIGH
            else -> IncidentSeverity.MEDIUM
        }

        // The summary is the first non-blank line of the scrubbed message, cut to 180 characters.
        // The fixed sentence is used when the message has no non-blank line.
        val summary = if (!isNoise) {
            scrubbedMessage.lineSequence().firstOrNull { it.isNotBlank() }?.take(180)
                ?: "Actionable message triaged locally with personal details scrubbed."
        } else {
            "Routine status update suppressed locally so your inbox stays calm."
        }

        val reply = if (isNoise) {
            "Routine update — no reply required."
        } else {
            "Thanks for sharing this in $channel. We're looking into it now and will share an update shortly."
        }

        // The heuristic is tagged ON_DEVICE_NANO here. runLocalTriage replaces sourceType and
        // detail on every path that returns this result, either through copy or through
        // parseTriageLines.
        return LocalTriageResult(
            isNoiseSuppressed = isNoise,
            severity = severity,
            triageSummary = summary,
            suggestedReply = reply,
            sourceType = InferenceSourceType.ON_DEVICE_NANO,
            detail = "On-Device · Private"
        )
    }
}

/*
 * Defines a file-private tag string for labelling log output.
 */
private const val TAG = "HybridAiService"
