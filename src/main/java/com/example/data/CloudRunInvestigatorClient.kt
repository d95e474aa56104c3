/*
 * Talks to the EdgeOps backend over HTTP with OkHttp in five ways: it reads Slack workspace status
 * and visible channels, triggers a Slack sync and turns the returned items into SyncedSlackMessage
 * objects with decision scores, asks for an executive briefing, and posts an incident for
 * investigation. Every public suspend method switches to Dispatchers.IO, builds a request from
 * baseUrl plus a path constant, and adds a Firebase ID token as a Bearer header when one can be
 * had. It runs the call blocking and wraps the outcome in Result, rethrowing coroutine
 * cancellation. Response parsing is deliberately tolerant: firstUsable and extractArray try
 * several alternative keys and envelope objects. The methods share only the one OkHttpClient and
 * need no particular call order.
 */
package com.example.data

import android.util.Log
import com.example.ai.LocalPrivacyShield
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.absoluteValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cloud Run HTTP client for the EdgeOps backend.
 */
class CloudRunInvestigatorClient(
    internal val baseUrl: String = DEFAULT_BASE_URL
) {
    /**
     * One client per instance is reused by every call, so connections are pooled. A slow response
     * fails after 30 seconds of read inactivity, and the IOException becomes Result.failure in the
     * caller.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Produces the Authorization value for the signed-in Firebase user, or null when there is no
     * user, no token, or any exception while fetching it. A null means the request is simply sent
     * without the header rather than failing.
     */
    internal suspend fun optionalAuthHeader(): String? {
        return try {
            val user = Firebase.auth.currentUser ?: return null
            // forceRefresh = false lets Firebase hand back its cached ID token and only contact
            // the server when that token needs renewal; await suspends until the Task completes.
            val token = user.getIdToken(false).await()?.token ?: return null
            "Bearer $token"
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Fetches the Slack workspace connection status.
     * Returns whether a workspace is active plus metadata used by the UI.
     */
    suspend fun fetchSlackStatus(orgId: String? = null): Result<SlackWorkspaceStatus> = withContext(Dispatchers.IO) {
        try {
            // toHttpUrl throws IllegalArgumentException for a malformed baseUrl; the generic catch
            // below turns that into Result.failure.
            val urlBuilder = "$baseUrl$SLACK_STATUS_PATH".toHttpUrl().newBuilder()
            // A null or blank orgId leaves the query parameter off entirely instead of sending an
            // empty value.
            if (!orgId.isNullOrBlank()) {
                urlBuilder.addQueryParameter("orgId", orgId)
            }
            val requestBuilder = Request.Builder()
                .url(urlBuilder.build())
                .header("Accept", "application/json")
                .get()
            // The header is only set when optionalAuthHeader returned a token, so anonymous calls
            // still go out.
            optionalAuthHeader()?.let { requestBuilder.header("Authorization", it) }
            val request = requestBuilder.build()

            // execute blocks the IO thread until headers arrive; use closes the response even when
            // the block returns early through return@withContext.
            httpClient.newCall(request).execute().use { response ->
                val rawResponseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // The body was already read into a string, so the same text serves both this
                    // log, capped at 200 characters, and the parsing below.
                    Log.w(TAG, "GET $SLACK_STATUS_PATH returned HTTP ${response.code}: ${rawResponseBody.take(200)}")
                    // return@withContext leaves the whole withContext block from inside the use
                    // lambda, skipping the catch clauses because nothing is thrown.
                    return@withContext Result.failure(
                        IllegalStateException("Slack status returned HTTP ${response.code}")
                    )
                }
                // A successful but empty body is read as "not connected" rather than as an error,
                // with empty orgId, team and botName.
                if (rawResponseBody.isBlank()) {
                    return@withContext Result.success(SlackWorkspaceStatus(connected = false))
                }

                // A body that is not a JSON object, such as a bare array or HTML, throws
                // JSONException here and ends in Result.failure.
                val root = JSONObject(rawResponseBody)
                // The first present envelope wins in the order workspace, slack, data; with none
                // of them the root itself is read, so the root checks below then look at the same
                // object twice.
                val workspace = root.optJSONObject("workspace")
                    ?: root.optJSONObject("slack")
                    ?: root.optJSONObject("data")
                    ?: root

                // Example: {"slack":{"team_id":"T1"}} picks the slack object, finds no orgId,
                // org_id, workspaceId or teamId, and resolves "T1".
                val resolvedOrgId = firstUsable(workspace, listOf("orgId", "org_id", "workspaceId", "teamId", "team_id"))
                    ?: firstUsable(root, listOf("orgId"))
                    ?: ""
                val team = firstUsable(workspace, listOf("team", "teamName", "team_name", "workspaceName", "orgName", "name"))
                    ?: firstUsable(root, listOf("team"))
                    ?: ""
                val botName = firstUsable(workspace, listOf("botName", "bot_name", "botUser", "bot", "user"))
                    ?: firstUsable(root, listOf("botName"))
                    ?: ""
                // Precedence: an explicit connected flag on the workspace, then on the root, then
                // an ok flag that also needs a team or orgId, else the mere presence of a team or
                // orgId. So {"ok":true} alone gives false and {"team":"Ops"} gives true.
                val explicitConnected = when {
                    workspace.has("connected") -> workspace.optBoolean("connected", false)
                    root.has("connected") -> root.optBoolean("connected", false)
                    workspace.has("ok") -> workspace.optBoolean("ok", false) && (team.isNotBlank() || resolvedOrgId.isNotBlank())
                    else -> team.isNotBlank() || resolvedOrgId.isNotBlank()
                }

                // botName is only passed through; it has no part in deciding connected.
                Result.success(
                    SlackWorkspaceStatus(
                        connected = explicitConnected,
                        orgId = resolvedOrgId,
                        teamName = team,
                        botName = botName
                    )
                )
            }
        } catch (e: CancellationException) {
            // java.util.concurrent.CancellationException is itself an Exception, so this catch
            // must come first. Otherwise a cancelled coroutine would be reported as an ordinary
            // failure instead of propagating cancellation.
            throw e
        } catch (e: Exception) {
            // Covers network IOExceptions, JSON parse errors and bad URLs alike; only the message
            // is logged.
            Log.w(TAG, "GET $SLACK_STATUS_PATH failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Fetches the Slack channel list the backend can see.
     */
    suspend fun fetchSlackChannels(orgId: String): Result<List<SlackChannelInfo>> = withContext(Dispatchers.IO) {
        try {
            val urlBuilder = "$baseUrl$SLACK_CHANNELS_PATH".toHttpUrl().newBuilder()
            // Unlike fetchSlackStatus, orgId is non-null here, but a blank value is still left out
            // of the query.
            if (orgId.isNotBlank()) {
                urlBuilder.addQueryParameter("orgId", orgId)
            }
            val requestBuilder = Request.Builder()
                .url(urlBuilder.build())
                .header("Accept", "application/json")
                .get()
            optionalAuthHeader()?.let { requestBuilder.header("Authorization", it) }
            val request = requestBuilder.build()

            httpClient.newCall(request).execute().use { response ->
                val rawResponseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    Log.w(TAG, "GET $SLACK_CHANNELS_PATH returned HTTP ${response.code}: ${rawResponseBody.take(200)}")
                    return@withContext Result.failure(
                        IllegalStateException("Slack channels returned HTTP ${response.code}")
                    )
                }
                // An empty successful body yields an empty channel list, not a failure.
                if (rawResponseBody.isBlank()) return@withContext Result.success(emptyList())

                val raw = extractArray(rawResponseBody, listOf("channels", "items", "data"))
                val channels = mutableListOf<SlackChannelInfo>()
                // When the body is an object holding none of the candidate arrays, raw is null and
                // the call still succeeds with an empty list.
                if (raw != null) {
                    for (i in 0 until raw.length()) {
                        val item = raw.optJSONObject(i)
                        // Plain string entries are accepted as well: "general" becomes id
                        // "general", name "#general", while "#ops" keeps its name and also uses
                        // "#ops" as id.
                        if (item == null) {
                            val asString = raw.optString(i).trim()
                            if (asString.isNotBlank()) {
                                val name = if (asString.startsWith("#")) asString else "#$asString"
                                channels.add(SlackChannelInfo(id = asString, name = name))
                            }
                            // Blank string entries are dropped without a placeholder.
                            continue
                        }
                        // A missing id falls back to the array index, so the third object without
                        // an id gets "ch_2".
                        val id = item.optString("id").ifBlank { "ch_$i" }
                        // The display name tries name, then channelName, then the id; a "#" prefix
                        // is added only when absent, so names never get "##".
                        val rawName = item.optString("name").ifBlank { item.optString("channelName") }.ifBlank { id }
                        val name = if (rawName.startsWith("#")) rawName else "#$rawName"
                        channels.add(
                            SlackChannelInfo(
                                id = id,
                                name = name,
                                memberCount = item.optInt("num_members", item.optInt("memberCount", 0)),
                                isPrivate = item.optBoolean("is_private", item.optBoolean("isPrivate", false))
                            )
                        )
                    }
                }
                Result.success(channels)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "GET $SLACK_CHANNELS_PATH failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Triggers a Cloud Run → Slack sync and parses the returned messages together
     * with their decision scores, when the backend supplies them.
     */
    suspend fun syncSlackMessages(orgId: String): Result<List<SyncedSlackMessage>> = withContext(Dispatchers.IO) {
        // Sync is a POST whose JSON body carries only orgId, or is {} when orgId is blank.
        try {
            val body = JSONObject().apply {
                if (orgId.isNotBlank()) put("orgId", orgId)
            }
            // The media type names UTF-8 explicitly, so the body is encoded as UTF-8.
            val requestBody = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val requestBuilder = Request.Builder()
                .url("$baseUrl$SLACK_SYNC_PATH")
                .header("Accept", "application/json")
                .post(requestBody)
            optionalAuthHeader()?.let { requestBuilder.header("Authorization", it) }
            val request = requestBuilder.build()

            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    Log.w(TAG, "POST $SLACK_SYNC_PATH returned HTTP ${response.code}: ${responseBody.take(200)}")
                    return@withContext Result.failure(
                        IllegalStateException("Slack sync returned HTTP ${response.code}")
                    )
                }
                // An empty successful body means nothing was synced and returns an empty list.
                if (responseBody.isBlank()) return@withContext Result.success(emptyList())

                // The first key holding an array wins, so an item list under "incidents" hides one
                // under "messages".
                val raw = extractArray(
                    responseBody,
                    listOf("incidents", "messages", "synced", "alerts", "items", "events", "data")
                )
                val messages = mutableListOf<SyncedSlackMessage>()
                if (raw != null) {
                    for (i in 0 until raw.length()) {
                        // Entries that are not JSON objects are skipped, unlike the channel
                        // parser, which accepts strings.
                        val item = raw.optJSONObject(i) ?: continue
                        // An item without any usable text under these keys is dropped entirely,
                        // because every message needs rawText.
                        val rawText = firstUsable(
                            item,
                            listOf("rawText", "raw_text", "rawMessage", "raw_message", "text", "message", "body", "content", "summary", "scrubbedMessage")
                        ) ?: continue
                        // With no channel field the message is filed under "#slack".
                        val channelRaw = firstUsable(
                            item,
                            listOf("channelName", "channel_name", "channel", "channelId")
                        ) ?: "slack"
                        val channelName = if (channelRaw.startsWith("#")) channelRaw else "#$channelRaw"
                        val rawTitle = firstUsable(item, listOf("title", "incidentTitle", "subject"))
                        // The title may be absent (rawTitle null), so
                        // LocalPrivacyShield.deriveCleanTitle also gets the text and channel to
                        // work from.
                        val title = LocalPrivacyShield.deriveCleanTitle(rawTitle, rawText, channelName)
                        // Without a backend id the id is built from channel and text hash, for
                        // example "#ops_12345", so the same text in the same channel maps to the
                        // same id.
                        val id = firstUsable(item, listOf("id", "incidentId", "slackTs", "messageTs", "ts", "eventId", "client_msg_id"))
                            ?: "${channelName}_${rawText.hashCode().absoluteValue}"
                        val userName = firstUsable(item, listOf("userName", "user_name", "author", "sender", "user"))
                        val backendDiagnosis = firstUsable(item, listOf("diagnosis", "whatHappened"))
                        // Null when neither a numeric Slack timestamp nor a positive
                        // createdAtMillis is present.
                        val timestampMillis = parseSlackTimestampMillis(item)
                        val isBot = item.optBoolean("isBot", false)
                        // Negative reply counts are floored to 0.
                        val replyCount = item.optInt("replyCount", 0).coerceAtLeast(0)

                        // Decision scores from the backend classifier, each clamped to 0..1.
                        val decision = item.optJSONObject("decisionScores")
                        // decisionScores stays null when the item carries no decisionScores
                        // object, so the caller can tell that scores are missing rather than zero.
                        val decisionScores = decision?.let {
                            val needsAction   = it.optDouble("needsAction", 0.0).coerceIn(0.0, 1.0)
                            val customerBlocked = it.optDouble("customerBlocked", 0.0).coerceIn(0.0, 1.0)
                            val isNoise       = it.optDouble("isNoise", 0.0).coerceIn(0.0, 1.0)
                            val revenueRisk   = it.optDouble("revenueRisk", 0.0).coerceIn(0.0, 1.0)
                            val manualMoneyMove = it.optDouble("manualMoneyMove", 0.0).coerceIn(0.0, 1.0)
                            val needsEngineering = it.optDouble("needsEngineering", 0.0).coerceIn(0.0, 1.0)
                            val route         = it.optString("route", "").trim()
                            // latencyMs becomes null when the key is missing, is JSON null, or
                            // holds zero, a negative or a non-numeric value.
                            val latencyMs     = if (it.has("latencyMs") && !it.isNull("latencyMs")) {
                                it.optInt("latencyMs", 0).takeIf { ms -> ms > 0 }
                            } else null

                            // Priority score 0-100: the backend's value if present,
                            // otherwise derived from the strongest decision signal.
                            val scoreFromDecision = (maxOf(
                                needsAction,
                                customerBlocked,
                                manualMoneyMove,
                                revenueRisk
                            ) * 100).toInt()
                            // priorityScore is read from the item itself, not from decisionScores.
                            // Example: needsAction 0.3, customerBlocked 0.857, revenueRisk 0.5
                            // gives a maximum of 0.857, which becomes 85 after toInt truncates; a
                            // backend value of 140 is clamped to 100. isNoise and needsEngineering
                            // do not feed the fallback.
                            val priorityScore = item.optInt("priorityScore", scoreFromDecision).coerceIn(0, 100)

                            // Built first with a provisional bucket so effectiveRoute can be asked
                            // of the full score set; the model name falls back to a fixed label
                            // when blank.
                            val provisionalScores = DecisionScores(
                                needsAction = needsAction,
                                customerBlocked = customerBlocked,
                                isNoise = isNoise,
                                revenueRisk = revenueRisk,
                                manualMoneyMove = manualMoneyMove,
                                needsEngineering = needsEngineering,
                                route = route,
                                latencyMs = latencyMs,
                                priorityScore = priorityScore,
                                bucket = "needs_action",
                                model = it.optString("model").ifBlank { "gemini-decision-1" },
                                outputTokens = it.optInt("outputTokens", 0)
                            )

                            // Without a backend bucket, derive one from the effective route
                            val bucket = item.optString("bucket").ifBlank {
                                // Only the effective routes "page_eng" and "notify_ops" count as
                                // needs_action; any other route, blank included, lands in
                                // hidden_noise.
                                if (provisionalScores.effectiveRoute() == "page_eng" || provisionalScores.effectiveRoute() == "notify_ops") {
                                    "needs_action"
                                } else {
                                    "hidden_noise"
                                }
                            }
                            
                            // The stored route is replaced by the effective route, so consumers
                            // see the same route that chose the bucket.
                            provisionalScores.copy(
                                route = provisionalScores.effectiveRoute(),
                                bucket = bucket
                            )
                        }

                        messages.add(
                            SyncedSlackMessage(
                                externalId = id,
                                channel = channelName,
                                title = title,
                                rawMessage = rawText,
                                author = userName,
                                timestampMillis = timestampMillis,
                                isBot = isBot,
                                replyCount = replyCount,
                                existingDiagnosis = backendDiagnosis,
                                decisionScores = decisionScores
                            )
                        )
                    }
                }
                // May be an empty list when every item was skipped for lack of text.
                Result.success(messages)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "POST $SLACK_SYNC_PATH failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Calls the backend `/api/briefing` endpoint with the workspace name, time zone and
     * thread messages. Returns the briefing text paired with the model that produced it.
     */
    suspend fun fetchExecutiveBriefing(
        workspaceName: String,
        timeZone: String,
        threads: JSONArray
    ): Result<Pair<String, String>> = withContext(Dispatchers.IO) {
        // Unlike the Slack methods, this one never logs non-2xx responses, only exceptions.
        try {
            val body = JSONObject().apply {
                put("workspaceName", workspaceName)
                put("timeZone", timeZone)
                // The caller's JSONArray is embedded as-is, so its element shape is whatever the
                // caller built.
                put("threads", threads)
            }
            val requestBody = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val requestBuilder = Request.Builder()
                .url("$baseUrl$BRIEFING_PATH")
                .header("Accept", "application/json")
                .post(requestBody)
            optionalAuthHeader()?.let { requestBuilder.header("Authorization", it) }
            val request = requestBuilder.build()

            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@withContext Result.failure(
                        IllegalStateException("Briefing endpoint returned HTTP ${response.code}")
                    )
                }
                // No blank check comes first here: an empty or non-object body throws
                // JSONException and ends as Result.failure.
                val json = JSONObject(responseBody)
                val briefingText = json.optString("briefing").trim()
                // A missing modelUsed falls back to a fixed model label so the pair's second
                // element is never blank.
                val modelUsed = json.optString("modelUsed").ifBlank { "gemini-3.5-flash-lite" }
                
                // A 2xx response without briefing text is still a failure.
                if (briefingText.isBlank()) {
                    return@withContext Result.failure(IllegalStateException("Empty briefing response"))
                }
                // first is the briefing text, second the model name.
                Result.success(briefingText to modelUsed)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "POST $BRIEFING_PATH failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Posts the incident with its scrubbed message and custom connectors, then turns the response
     * into a CloudInvestigationResult through parseInvestigateResponse.
     */
    suspend fun investigate(
        incident: Incident,
        scrubbedMessage: String,
        redactionCount: Int,
        customConnectors: List<Connector>
    ): Result<CloudInvestigationResult> = withContext(Dispatchers.IO) {
        try {
            // Each connector is serialized with its tool and schema as their name values rather
            // than as nested objects.
            val connectorArray = JSONArray().apply {
                customConnectors.forEach { connector ->
                    put(JSONObject().apply {
                        put("id", connector.id)
                        put("name", connector.name)
                        put("service", connector.endpointUrl)
                        put("tool", JSONArray(connector.toolNames))
                        put("schema", connector.connectorType)
                    })
                }
            }

            val body = JSONObject().apply {
                put("incidentId", incident.id)
                put("channel", incident.channel)
                put("incidentTitle", incident.title)
                // Only the scrubbed text passed in is sent, under the key scrubbedMessagePreview,
                // together with how many redactions were made.
                put("scrubbedMessagePreview", scrubbedMessage)
                put("redactionCount", redactionCount)
                // Severity goes over the wire as its name string.
                put("severity", incident.severity)
                put("customConnectors", connectorArray)
            }

            val requestBody = body.toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())

            val requestBuilder = Request.Builder()
                .url("$baseUrl$INVESTIGATE_PATH")
                .header("Accept", "application/json")
                .post(requestBody)
            optionalAuthHeader()?.let { requestBuilder.header("Authorization", it) }
            val request = requestBuilder.build()

            httpClient.newCall(request).execute().use { response ->
                val rawResponseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    Log.w(TAG, "Investigate endpoint returned HTTP ${response.code}: ${rawResponseBody.take(200)}")
                    return@withContext Result.failure(
                        IllegalStateException("Investigate endpoint returned HTTP ${response.code}")
                    )
                }

                // A parse exception thrown here escapes use, which still closes the response, and
                // is caught below as a failure.
                Result.success(parseInvestigateResponse(rawResponseBody, incident))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Investigate request failed: ${e.message}")
            Result.failure(e)
        }
    }

    /** Tolerant JSON parser — accepts a `result`, `investigation` or `data` envelope,
     *  or the analysis fields at the top level. */
    internal fun parseInvestigateResponse(
        rawResponseBody: String,
        incident: Incident
    ): CloudInvestigationResult {
        // Envelopes are tried in the order result, investigation, data, falling back to the root
        // object.
        val root = JSONObject(rawResponseBody)
        val resultObj = root.optJSONObject("result")
            ?: root.optJSONObject("investigation")
            ?: root.optJSONObject("data")
            ?: root

        // Without any analysis field the diagnosis is a generic sentence naming the incident
        // title, so the result is never empty.
        val diagnosis = firstUsable(resultObj, listOf("whatHappened", "what_happened", "diagnosis", "summary", "analysis", "explanation"))
            ?: "Investigation completed for ${incident.title} on the locally scrubbed message."

        // Fallback chain: backend reply, then the incident's own non-blank suggestedReply, then a
        // generic message mentioning the channel.
        val suggestedSlackReply = firstUsable(resultObj, listOf("suggestedSlackReply", "suggested_slack_reply", "suggestedReply", "suggested_reply", "slackReply", "reply", "draftReply"))
            ?: incident.suggestedReply.takeIf { it.isNotBlank() }
            ?: "Thanks for flagging this in ${incident.channel}. We reviewed the details and are following up with the next steps."

        // The first key present as an array wins even if it is empty, so "recommendedActions": []
        // hides a populated "actions"; blank steps are dropped.
        val recommendedActions = mutableListOf<String>().apply {
            val raw = resultObj.optJSONArray("recommendedActions")
                ?: resultObj.optJSONArray("recommended_actions")
                ?: resultObj.optJSONArray("actions")
                ?: resultObj.optJSONArray("nextSteps")
            if (raw != null) {
                for (i in 0 until raw.length()) {
                    val step = raw.optString(i).trim()
                    if (step.isNotBlank()) add(step)
                }
            }
        }

        // Tool entries may be objects or plain strings; both become ToolExecutionResult.
        val parsedTools = mutableListOf<ToolExecutionResult>().apply {
            val raw = resultObj.optJSONArray("toolsUsed")
                ?: resultObj.optJSONArray("tools_used")
                ?: resultObj.optJSONArray("toolsExecuted")
                ?: resultObj.optJSONArray("tools")
            if (raw != null) {
                for (i in 0 until raw.length()) {
                    val item = raw.optJSONObject(i)
                    if (item != null) {
                        // With no toolId, id or name, the id is numbered from 1, so the first
                        // entry becomes "tool_1".
                        val id = item.optString("toolId").ifBlank { item.optString("id") }.ifBlank { item.optString("name") }.ifBlank { "tool_${i + 1}" }
                        // A missing name is derived from the id, so "fetch_logs" shows as "Fetch
                        // logs".
                        val name = item.optString("toolName").ifBlank { item.optString("name") }.ifBlank { id.humanizeToolName() }
                        val sourceLabel = item.optString("sourceLabel").ifBlank { "Cloud Run API" }
                        val summary = item.optString("summaryOutput").ifBlank { item.optString("output") }.ifBlank { item.optString("result") }.ifBlank { "Executed on Cloud Run backend." }
                        // A missing latency is reported as 0.
                        val latency = item.optInt("latencyMs", 0)
                        add(
                            ToolExecutionResult(
                                toolId = id,
                                toolName = name,
                                sourceLabel = sourceLabel,
                                summaryOutput = summary,
                                latencyMs = latency
                            )
                        )
                    } else {
                        // String entries get fixed source and output texts and zero latency.
                        val toolText = raw.optString(i).trim()
                        if (toolText.isNotBlank()) {
                            add(
                                ToolExecutionResult(
                                    toolId = toolText,
                                    toolName = toolText.humanizeToolName(),
                                    sourceLabel = "Cloud Run API",
                                    summaryOutput = "Executed on Cloud Run backend with scrubbed payload.",
                                    latencyMs = 0
                                )
                            )
                        }
                    }
                }
            }
        }

        // The first strictly positive count among the four keys wins. Example: totalTools 0 and
        // total_tools 12 gives 12; with none present and three tools parsed the total is 3.
        val totalToolsAvailable = listOf(
            resultObj.optInt("totalToolsAvailable", -1),
            resultObj.optInt("total_tools_available", -1),
            resultObj.optInt("totalTools", -1),
            resultObj.optInt("total_tools", -1)
        ).firstOrNull { it > 0 } ?: parsedTools.size

        // The source label is a fixed string and is not taken from the response.
        return CloudInvestigationResult(
            diagnosis = diagnosis,
            toolsExecuted = parsedTools,
            totalToolsAvailable = totalToolsAvailable,
            recommendedActions = recommendedActions,
            suggestedReply = suggestedSlackReply,
            backendSourceLabel = "Live Cloud Run API · europe-west1"
        )
    }

    /** Resolve a JSONArray at root, under one of the candidate keys, or under a `data`
     *  (else `result`) wrapper object. */
    private fun extractArray(rawBody: String, candidateKeys: List<String>): JSONArray? {
        // Leading whitespace is trimmed so the "[" check sees the first real character.
        val trimmed = rawBody.trim()
        // A body that is itself an array is returned directly, and the candidate keys are ignored.
        if (trimmed.startsWith("[")) return JSONArray(trimmed)
        // Any text that is neither an array nor an object throws JSONException, which callers turn
        // into Result.failure.
        val root = JSONObject(trimmed)
        for (key in candidateKeys) {
            root.optJSONArray(key)?.let { return it }
        }
        (root.optJSONObject("data") ?: root.optJSONObject("result"))?.let { nested ->
            for (key in candidateKeys) nested.optJSONArray(key)?.let { return it }
        }
        // Null means no array was found, which callers treat as an empty success.
        return null
    }

    /** Parse a Slack timestamp into epoch millis. Accepts `ts`, `slackTs`, `messageTs`,
     *  `timestamp`. Numeric strings like "1716444980.003100" → epoch seconds.
     *  Falls back to a positive `createdAtMillis`. */
    private fun parseSlackTimestampMillis(item: JSONObject): Long? {
        val raw = firstUsable(item, listOf("ts", "slackTs", "messageTs", "timestamp"))
        // Example: "1716444980.003100" is below 1e12, so it is multiplied by 1000, which gives
        // 1716444980003 after truncation.
        raw?.toDoubleOrNull()?.let { numeric ->
            // Values above 1e12 are already millis; smaller ones are epoch seconds.
            return if (numeric > 1_000_000_000_000.0) numeric.toLong() else (numeric * 1000.0).toLong()
        }
        // Missing, zero or negative createdAtMillis yields null instead of an epoch-zero time.
        val createdAtMillis = item.optLong("createdAtMillis", 0L)
        return if (createdAtMillis > 0) createdAtMillis else null
    }

    /**
     * Returns the first value under the keys, in list order, that is neither blank nor the literal
     * text "null". Values are returned untrimmed, and numbers, booleans or nested objects come
     * back as their string form.
     */
    private fun firstUsable(obj: JSONObject, keys: List<String>): String? {
        for (key in keys) {
            val value = obj.optString(key)
            if (value.isNotBlank() && value != "null") return value
        }
        return null
    }

    /**
     * Only the first character is uppercased: "query_db_logs" becomes "Query db logs".
     */
    private fun String.humanizeToolName(): String =
        replace('_', ' ').replaceFirstChar { it.uppercase() }

    /**
     * Paths are appended to baseUrl by plain string concatenation, so a baseUrl ending in "/"
     * produces a double slash in every request.
     */
    companion object {
        const val INVESTIGATE_PATH = "/api/investigate"
        const val SLACK_STATUS_PATH = "/api/slack/status"
        const val SLACK_CHANNELS_PATH = "/api/slack/channels"
        const val SLACK_SYNC_PATH = "/api/slack/sync"
        const val BRIEFING_PATH = "/api/briefing"

        // EdgeOps backend on Google Cloud Run.
        const val DEFAULT_BASE_URL = "https://edgeops-backend.example"
    }
}
