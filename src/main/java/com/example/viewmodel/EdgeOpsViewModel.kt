/*
 * Drives an incident-triage inbox. It turns the repository streams for incidents, connectors,
 * settings and organization into lifecycle-scoped StateFlows. It also keeps its own flows for
 * Slack status, per-incident runtime state, decision scores and a workspace-wide copilot chat.
 * syncSlackFromBackend runs at construction and on demand: it fetches workspace status, completes
 * onboarding if needed, pulls channels and synced messages, records their scores, inserts new
 * incidents, and then passes the sorted batch to emitProactiveBriefingIfNeeded, which posts a chat
 * briefing and a notification event. Chat methods append a user message and a streaming
 * placeholder, then rewrite that placeholder by id as tokens arrive and again when the call ends.
 */
package com.example.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ai.HybridAiService
import com.example.ai.LocalPrivacyShield
import com.example.data.CloudRunInvestigatorClient
import com.example.data.Connector
import com.example.data.ConnectorUtils
import com.example.data.DecisionScores
import com.example.data.EdgeOpsRepository
import com.example.data.InboxFilter
import com.example.data.Incident
import com.example.data.IncidentSeverity
import com.example.data.IncidentStatus
import com.example.data.InferenceSourceType
import com.example.data.NetworkMonitor
import com.example.data.Organization
import com.example.data.SlackChannelInfo
import com.example.data.SlackWorkspaceStatus
import com.example.data.SyncedSlackMessage
import com.example.data.ToolExecutionResult
import com.example.data.TriageChatMessage
import com.example.data.UiState
import com.example.data.UserSettings
import com.google.firebase.firestore.FirebaseFirestoreException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The opt-in is needed for flatMapLatest in organizationState. currentUserId scopes every
 * repository observation and also seeds the deterministic Slack document ids. Those ids key both
 * decisionScores and the incident list, so scores line up with incidents in the briefing and
 * digest lookups.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class EdgeOpsViewModel(
    internal val repository: EdgeOpsRepository,
    internal val aiService: HybridAiService,
    private val cloudRunClient: CloudRunInvestigatorClient,
    private val networkMonitor: NetworkMonitor,
    internal val currentUserId: String
) : ViewModel() {

    // Network monitor state
    val isOnline: StateFlow<Boolean> = networkMonitor.observeOnlineStatus()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), networkMonitor.isCurrentlyOnline())

    /**
     * Each emitted list is wrapped in Success, and the state starts as Loading.
     * WhileSubscribed(5000) keeps the upstream collection alive for five seconds after the last
     * collector leaves. On error the catch logs it and emits an Error state, so the screen stops
     * loading and shows the message.
     */
    val incidentsState: StateFlow<UiState<List<Incident>>> = repository.observeIncidents(currentUserId)
        .map<List<Incident>, UiState<List<Incident>>> { UiState.Success(it) }
        .catch { error -> handleIncidentsError(error) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), UiState.Loading)

    /**
     * Same shape as incidentsState. checkWhatHappened reads a one-time snapshot of this state, so
     * connectors that have not loaded yet count as an empty list.
     */
    val connectorsState: StateFlow<UiState<List<Connector>>> = repository.observeConnectors(currentUserId)
        .map<List<Connector>, UiState<List<Connector>>> { UiState.Success(it) }
        .catch { error -> handleConnectorsError(error) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), UiState.Loading)

    /**
     * On error, the catch walks the whole cause chain looking for a FirebaseFirestoreException, so
     * a Firestore failure wrapped inside another exception is still recognised.
     */
    val settingsUiState: StateFlow<UiState<UserSettings>> = repository.observeUserSettings(currentUserId)
        .map<UserSettings?, UiState<UserSettings>> { UiState.Success(it ?: UserSettings(currentUserId, currentUserId)) }
        .catch { error ->
            val firestoreError = generateSequence(error) { it.cause }
                .filterIsInstance<FirebaseFirestoreException>()
                .firstOrNull()
            
            // Plain cancellation is rethrown so collection stops normally. A cancellation that
            // carries a Firestore failure in its chain falls through and is handled like any other
            // error.
            if (firestoreError == null && error is CancellationException) throw error

            // Log and fall back to default settings so the UI can proceed
            Log.w(TAG, "Error observing settings", firestoreError ?: error)
            // The fallback uses currentUserId as both uid and orgId. As a result,
            // organizationState then observes an organization whose id equals the user id.
            emit(UiState.Success(UserSettings(userId = currentUserId, orgId = currentUserId)))
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), UiState.Loading)

    /**
     * flatMapLatest cancels the previous organization observation each time settings emit. Only a
     * Success with a non-blank orgId opens a repository stream.
     */
    val organizationState: StateFlow<Organization?> = settingsUiState
        .flatMapLatest { state ->
            val orgId = (state as? UiState.Success)?.data?.orgId
            // For example, while settings are still Loading the data is null, so the organization
            // state becomes flowOf(null) instead of querying with an empty id.
            if (orgId.isNullOrBlank()) flowOf(null) else repository.observeOrganization(currentUserId, orgId)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), null)

    /**
     * Stays Loading until the first status fetch finishes. It becomes Error when the backend
     * cannot be reached, and Success otherwise, even when the workspace is not connected.
     */
    private val _slackStatus = MutableStateFlow<UiState<SlackWorkspaceStatus>>(UiState.Loading)
    val slackStatus: StateFlow<UiState<SlackWorkspaceStatus>> = _slackStatus.asStateFlow()

    /**
     * Cleared when the workspace is not connected. It is left unchanged when the channel fetch
     * fails, so stale channels can remain visible.
     */
    private val _slackChannels = MutableStateFlow<List<SlackChannelInfo>>(emptyList())
    val slackChannels: StateFlow<List<SlackChannelInfo>> = _slackChannels.asStateFlow()

    /**
     * Guards syncSlackFromBackend against overlapping runs. It is set inside the launched
     * coroutine and reset in its finally block.
     */
    private val _isSyncingSlack = MutableStateFlow(false)
    val isSyncingSlack: StateFlow<Boolean> = _isSyncingSlack.asStateFlow()

    /**
     * Blocks a second createWorkspaceAndEnter call while one is still running.
     */
    private val _isOnboardingBusy = MutableStateFlow(false)
    val isOnboardingBusy: StateFlow<Boolean> = _isOnboardingBusy.asStateFlow()

    /**
     * Only stored and exposed here. Filtering the inbox by this value happens in whoever collects
     * it.
     */
    private val _selectedFilter = MutableStateFlow(InboxFilter.NEEDS_ACTION)
    val selectedFilter: StateFlow<InboxFilter> = _selectedFilter.asStateFlow()

    /**
     * Holds a single pending message, so a later write replaces an earlier one the UI has not
     * consumed yet. consumeSnackbar resets it to null.
     */
    internal val _snackbarMessage = MutableStateFlow<String?>(null)
    val snackbarMessage: StateFlow<String?> = _snackbarMessage.asStateFlow()

    /**
     * Keyed by incident id. Entries are created lazily by updateDetailState, starting from
     * DetailRuntimeState defaults, and nothing in this class removes them.
     */
    private val _detailStates = MutableStateFlow<Map<String, DetailRuntimeState>>(emptyMap())
    val detailStates: StateFlow<Map<String, DetailRuntimeState>> = _detailStates.asStateFlow()

    /**
     * Keyed by the deterministic Slack document id, the same value used as the incident id. Each
     * sync merges new scores into this map rather than replacing it.
     */
    private val _decisionScores = MutableStateFlow<Map<String, DecisionScores>>(emptyMap())
    val decisionScores: StateFlow<Map<String, DecisionScores>> = _decisionScores.asStateFlow()

    /**
     * Messages are located by their generated id whenever streaming text or final text replaces a
     * placeholder. The list is never trimmed.
     */
    private val _globalChatMessages = MutableStateFlow<List<TriageChatMessage>>(emptyList())
    val globalChatMessages: StateFlow<List<TriageChatMessage>> = _globalChatMessages.asStateFlow()

    /**
     * Incremented once per proactive briefing posted to the chat, and reset to zero by
     * markGlobalCopilotRead.
     */
    private val _unreadProactiveCount = MutableStateFlow(0)
    val unreadProactiveCount: StateFlow<Int> = _unreadProactiveCount.asStateFlow()

    private val _isGlobalChatStreaming = MutableStateFlow(false)
    val isGlobalChatStreaming: StateFlow<Boolean> = _isGlobalChatStreaming.asStateFlow()

    /**
     * A title and body pair for a push-style alert. It stays set until
     * consumeProactiveNotification clears it, and a new briefing overwrites it.
     */
    private val _proactiveNotificationEvent = MutableStateFlow<Pair<String, String>?>(null)
    val proactiveNotificationEvent: StateFlow<Pair<String, String>?> = _proactiveNotificationEvent.asStateFlow()

    /**
     * Holds "actionableCount:firstTopLine" from the last proactive briefing. It is used to
     * suppress posting the same briefing again.
     */
    private var lastProactiveSignature: String? = null
    /**
     * The last sorted synced batch, up to 25 messages. requestExecutiveBriefing prefers it over
     * incidents because it carries real reply counts, bot flags and timestamps.
     */
    private var latestSyncedSnapshot: List<SyncedSlackMessage> = emptyList()

    /**
     * The startup sync is quiet: with userInitiated false, failures and empty results set state
     * but produce no snackbar.
     */
    init {
        syncSlackFromBackend(userInitiated = false)
    }

    fun selectFilter(filter: InboxFilter) {
        _selectedFilter.value = filter
    }

    fun consumeSnackbar() {
        _snackbarMessage.value = null
    }

    fun markGlobalCopilotRead() {
        _unreadProactiveCount.value = 0
    }

    fun consumeProactiveNotification() {
        _proactiveNotificationEvent.value = null
    }

    /**
     * Allows only one global chat stream at a time. A placeholder message is appended immediately,
     * and the result text later replaces it by id.
     */
    fun requestExecutiveBriefing(workspaceName: String) {
        if (_isGlobalChatStreaming.value) return
        val botMsgId = "brief_${System.currentTimeMillis()}"

        _isGlobalChatStreaming.value = true
        _globalChatMessages.value = _globalChatMessages.value + TriageChatMessage(
            id = botMsgId,
            isUser = false,
            text = "Building executive Decisions API window briefing...",
            sourceLabel = "Proactive \u00b7 Decisions API",
            isStreaming = true
        )

        viewModelScope.launch {
            try {
                // The incident fallback fills fixed values (isBot true, replyCount 0, unanswered
                // true). The synced snapshot supplies the real ones.
                val payload = if (latestSyncedSnapshot.isNotEmpty()) {
                    buildBriefingThreadsPayload(latestSyncedSnapshot)
                } else {
                    // The fallback takes the first 25 incidents in the order the repository
                    // emitted them, unsorted by score.
                    val incidents = (incidentsState.value as? UiState.Success)?.data.orEmpty()
                    val scores = _decisionScores.value
                    // Builds ISO-8601 timestamps in UTC with a literal Z suffix. A local instance
                    // avoids sharing a SimpleDateFormat across coroutines.
                    val isoFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
                    JSONArray().apply {
                        incidents.take(25).forEach { inc ->
                            val shield = LocalPrivacyShield.redactLocally(inc.rawMessage)
                            val ds = scores[inc.id]
                            put(JSONObject().apply {
                                put("groupKey", inc.id)
                                put("latestId", inc.id)
                                put("title", LocalPrivacyShield.deriveCleanTitle(inc.title, shield.scrubbedText, inc.channel))
                                put("channel", inc.channel)
                                put("count", 1)
                                // Without a score the bucket comes from the incident's own noise
                                // flag. A Decisions bucket, when present, always wins.
                                put("bucket", ds?.bucket ?: if (inc.noiseSuppressed) "hidden_noise" else "needs_action")
                                ds?.effectiveRoute()?.let { put("route", it) }
                                if (ds != null) {
                                    put("priorityScore", ds.priorityScore)
                                    // Fractional scores are sent as truncated integer percents;
                                    // for example, 0.876 times 100 gives 87.6, which becomes 87.
                                    put("needsAction", (ds.needsAction * 100).toInt())
                                    put("customerBlocked", (ds.customerBlocked * 100).toInt())
                                    put("isNoise", (ds.isNoise * 100).toInt())
                                    put("revenueRisk", (ds.revenueRisk * 100).toInt())
                                    put("manualMoneyMove", (ds.manualMoneyMove * 100).toInt())
                                    put("needsEngineering", (ds.needsEngineering * 100).toInt())
                                    ds.latencyMs?.let { put("latencyMs", it) }
                                }
                                put("isBot", true)
                                put("replyCount", 0)
                                put("unanswered", true)
                                // An incident with no createdAt is stamped with the current time.
                                val ts = inc.createdAt?.toDate() ?: Date()
                                put("createdAtIso", isoFormatter.format(ts))
                                // Newlines are flattened to spaces and the text is cut to 280
                                // characters, after redaction.
                                put("scrubbedSummary", shield.scrubbedText.replace("\n", " ").take(280))
                                put("resolved", inc.statusEnum() == IncidentStatus.RESOLVED)
                            })
                        }
                    }
                }
                // The device time zone id goes with the request, alongside the UTC timestamps in
                // the payload.
                val tz = TimeZone.getDefault().id
                val result = cloudRunClient.fetchExecutiveBriefing(workspaceName, tz, payload)

                // result carries a pair, and only its first element, the text, is used. On
                // failure, fixed offline text is shown instead and the source tag switches to
                // on-device.
                val finalText = result.getOrNull()?.first
                    ?: "Working offline \u2014 open any thread to inspect local Privacy Shield and Decisions scores. Nothing was posted in Slack."
                val finalSource = if (result.isSuccess) "Proactive \u00b7 Decisions API (0 output tokens)" else "On-Device \u00b7 Offline"

                // Only the placeholder with botMsgId is rewritten. Messages appended meanwhile,
                // such as proactive briefings, are kept.
                _globalChatMessages.value = _globalChatMessages.value.map {
                    if (it.id == botMsgId) it.copy(text = finalText, sourceLabel = finalSource, isStreaming = false) else it
                }
            } finally {
                // Runs even when the coroutine throws or is cancelled, so the streaming guard
                // cannot stay stuck at true.
                _isGlobalChatStreaming.value = false
            }
        }
    }

    /**
     * Sends one copilot turn with a digest of the highest-scored incidents and the last four prior
     * chat messages as context.
     */
    fun sendGlobalCopilotPrompt(workspaceName: String, prompt: String) {
        val trimmed = prompt.trim()
        if (trimmed.isBlank() || _isGlobalChatStreaming.value) return
        val userMsgId = "gu_${System.currentTimeMillis()}"
        // The bot id uses a different prefix and a +1 millisecond offset, so the user and bot
        // messages of one turn get distinct ids.
        val botMsgId = "gb_${System.currentTimeMillis() + 1}"
        val incidents = (incidentsState.value as? UiState.Success)?.data.orEmpty()
        val scores = _decisionScores.value
        // Incidents without a score sort as 0. The sort is stable, so ties keep their repository
        // order, and at most 15 lines go into the digest.
        val digest = incidents
            .sortedByDescending { scores[it.id]?.priorityScore ?: 0 }
            .take(15)
            .joinToString("\n") { inc ->
                val shield = LocalPrivacyShield.redactLocally(inc.rawMessage)
                // The tag shows only when a score exists; for example, 92 becomes " [92%]", and a
                // missing score gives an empty tag.
                val pct = scores[inc.id]?.priorityScore
                val scoreTag = pct?.let { " [$it%]" } ?: ""
                // The title is derived from the raw message, while the snippet on the next line
                // uses scrubbed text cut to 160 characters.
                val cleanTitle = LocalPrivacyShield.deriveCleanTitle(inc.title, inc.rawMessage, inc.channel)
                val snippet = shield.scrubbedText.replace("\n", " ").take(160)
                "- ${inc.channel}$scoreTag $cleanTitle: $snippet"
            }
            .ifBlank { "No synced alerts yet." }
        // The prompt is stored already trimmed, matching what is sent to the model.
        val userMsg = TriageChatMessage(id = userMsgId, isUser = true, text = trimmed)
        val botPlaceholder = TriageChatMessage(
            id = botMsgId,
            isUser = false,
            text = "",
            sourceLabel = "Thinking...",
            isStreaming = true
        )
        // History is captured before the new messages are appended, so the context holds up to
        // four earlier turns and excludes the current prompt.
        val history = _globalChatMessages.value
        val historyText = history.takeLast(4).joinToString("\n") {
            val role = if (it.isUser) "Operator" else "EdgeOps"
            "$role: ${it.text}"
        }

        // The flag is set and both messages are appended before launching, so a second call made
        // right away is rejected by the guard.
        _isGlobalChatStreaming.value = true
        _globalChatMessages.value = history + userMsg + botPlaceholder

        viewModelScope.launch {
            try {
                // The callback receives the full text accumulated so far, not a delta, so each
                // update replaces the placeholder text rather than appending to it.
                val (finalText, finalSource) = aiService.streamWorkspaceCopilotChat(
                    workspaceName = workspaceName,
                    scrubbedDigestContext = digest,
                    userPrompt = trimmed,
                    historyText = historyText,
                    onChunk = { accumulated, source ->
                        _globalChatMessages.value = _globalChatMessages.value.map { msg ->
                            if (msg.id == botMsgId) msg.copy(text = accumulated, sourceLabel = source, isStreaming = true)
                            else msg
                        }
                    }
                )
                // The final call marks streaming false and sets the source the service reports for
                // the whole answer.
                _globalChatMessages.value = _globalChatMessages.value.map { msg ->
                    if (msg.id == botMsgId) msg.copy(text = finalText, sourceLabel = finalSource, isStreaming = false)
                    else msg
                }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled. The finally block
                // still clears the streaming flag.
                throw ce
            } catch (e: Exception) {
                // Any other failure turns the placeholder into an error line. If the exception has
                // no message, it reads "offline".
                _globalChatMessages.value = _globalChatMessages.value.map { msg ->
                    if (msg.id == botMsgId) msg.copy(
                        text = "Couldn't finish briefing (${e.localizedMessage ?: "offline"}).",
                        sourceLabel = "Offline",
                        isStreaming = false
                    )
                    else msg
                }
            } finally {
                // Always releases the global chat guard, whatever the outcome.
                _isGlobalChatStreaming.value = false
            }
        }
    }

    /**
     * Produces the same JSON thread shape as the incident fallback in requestExecutiveBriefing,
     * but from synced Slack messages. It takes at most the first 25, and each thread counts as a
     * single, unresolved message.
     */
    private fun buildBriefingThreadsPayload(synced: List<SyncedSlackMessage>): JSONArray {
        val isoFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return JSONArray().apply {
            synced.take(25).forEach { msg ->
                val shield = LocalPrivacyShield.redactLocally(msg.rawMessage)
                // The title is derived from the scrubbed text here, unlike the digest in
                // sendGlobalCopilotPrompt, which derives it from the raw message.
                val cleanTitle = LocalPrivacyShield.deriveCleanTitle(msg.title, shield.scrubbedText, msg.channel)
                val ds = msg.decisionScores
                put(JSONObject().apply {
                    put("groupKey", msg.externalId)
                    put("latestId", msg.externalId)
                    put("title", cleanTitle)
                    put("channel", msg.channel)
                    put("count", 1)
                    // A missing score puts the thread in needs_action, because no noise flag
                    // exists on a synced message to fall back on.
                    put("bucket", ds?.bucket ?: "needs_action")
                    ds?.effectiveRoute()?.let { put("route", it) }
                    if (ds != null) {
                        put("priorityScore", ds.priorityScore)
                        put("needsAction", (ds.needsAction * 100).toInt())
                        put("customerBlocked", (ds.customerBlocked * 100).toInt())
                        put("isNoise", (ds.isNoise * 100).toInt())
                        put("revenueRisk", (ds.revenueRisk * 100).toInt())
                        put("manualMoneyMove", (ds.manualMoneyMove * 100).toInt())
                        put("needsEngineering", (ds.needsEngineering * 100).toInt())
                        ds.latencyMs?.let { put("latencyMs", it) }
                    }
                    put("isBot", msg.isBot)
                    put("replyCount", msg.replyCount)
                    // A thread counts as unanswered only when it has no replies at all.
                    put("unanswered", msg.replyCount == 0)
                    // A missing Slack timestamp is replaced with the current time before
                    // formatting.
                    val ts = msg.timestampMillis ?: System.currentTimeMillis()
                    put("createdAtIso", isoFormatter.format(Date(ts)))
                    put("scrubbedSummary", shield.scrubbedText.replace("\n", " ").take(280))
                    put("resolved", false)
                })
            }
        }
    }

    /**
     * Stores the batch as the latest snapshot first, so briefing requests see it even when nothing
     * here is actionable.
     */
    private fun emitProactiveBriefingIfNeeded(workspaceName: String, synced: List<SyncedSlackMessage>) {
        latestSyncedSnapshot = synced
        // A message is actionable when its effective route is page_eng or notify_ops, or its
        // priority is at least 85. For example, no route and a score of 90 qualifies, while no
        // route and a score of 70 does not.
        val actionable = synced.filter { msg ->
            val route = msg.decisionScores?.effectiveRoute()
            route == "page_eng" || route == "notify_ops" ||
                (msg.decisionScores?.priorityScore ?: 0) >= 85
        }
        // With no actionable messages, no chat message, unread increment or notification is
        // produced.
        if (actionable.isEmpty()) return

        val topTitles = actionable.take(3).map { msg ->
            val clean = LocalPrivacyShield.deriveCleanTitle(msg.title, msg.rawMessage, msg.channel)
            // routeShortLabel supplies the short label. When a message has no scores, the generic
            // "Action" label is used.
            val routeLabel = msg.decisionScores?.routeShortLabel() ?: "Action"
            // A missing score is displayed as 90%. This value only appears in the text and does
            // not affect ordering.
            val pct = msg.decisionScores?.priorityScore ?: 90
            "• ${msg.channel} ($routeLabel \u00b7 $pct%): $clean"
        }
        // Skip repeating the same briefing while the chat already has content
        val signature = "${actionable.size}:${topTitles.firstOrNull().orEmpty()}"
        // A repeat is skipped only while the chat has content. Once the chat is empty, the same
        // signature posts again. For example, two actionable messages with an unchanged top line
        // give the same "2:..." signature and are skipped.
        if (signature == lastProactiveSignature && _globalChatMessages.value.isNotEmpty()) {
            return
        }
        // The signature is updated only when a briefing is actually posted.
        lastProactiveSignature = signature

        // The first line is a bold header, followed by one line per top item (at most three) and a
        // closing sentence. trim drops trailing whitespace.
        val briefingBody = buildString {
            appendLine("**Decisions API: what stood out in $workspaceName**")
            topTitles.forEach { appendLine(it) }
            append("Nothing was posted in Slack.")
        }.trim()

        // This id lets the later cloud response replace the local briefing text in place.
        val briefingMessageId = "proactive_${System.currentTimeMillis()}"
        val proactiveMsg = TriageChatMessage(
            id = briefingMessageId,
            isUser = false,
            text = briefingBody,
            sourceLabel = "Proactive \u00b7 Decisions API (0 output tokens)",
            isStreaming = false
        )
        _globalChatMessages.value = _globalChatMessages.value + proactiveMsg
        // The unread badge grows by one per posted briefing, independent of whether the cloud
        // refinement succeeds.
        _unreadProactiveCount.value = _unreadProactiveCount.value + 1
        // Input arrives sorted by priority, so the head is the highest-scored actionable message.
        // A missing score shows as 95% in the notification.
        val head = actionable.first()
        val push = Pair(
            "$workspaceName \u00b7 ${head.decisionScores?.routeShortLabel() ?: "Alert"} " +
                "(${head.decisionScores?.priorityScore ?: 95}%)",
            "${LocalPrivacyShield.deriveCleanTitle(head.title, head.rawMessage, head.channel)} \u2014 Tap to open CalmDuty Copilot"
        )
        _proactiveNotificationEvent.value = push

        // The online check reads the current state value once. When offline, the locally built
        // briefing is final.
        if (isOnline.value) {
            viewModelScope.launch {
                // The payload is built from the full synced list passed in, not only the
                // actionable messages.
                val payload = buildBriefingThreadsPayload(synced)
                val tz = TimeZone.getDefault().id
                val result = cloudRunClient.fetchExecutiveBriefing(workspaceName, tz, payload)
                // On failure nothing changes, and the local briefing text stays as it is.
                if (result.isSuccess) {
                    // Only the text is taken from the pair. The tag is rewritten to the same
                    // proactive label.
                    val (finalText, _) = result.getOrThrow()
                    _globalChatMessages.value = _globalChatMessages.value.map { msg ->
                        if (msg.id == briefingMessageId) msg.copy(
                            text = finalText,
                            sourceLabel = "Proactive \u00b7 Decisions API (0 output tokens)"
                        ) else msg
                    }
                }
            }
        }
    }

    /**
     * Runs a chat turn scoped to one incident. Messages and the streaming flag live in that
     * incident's DetailRuntimeState rather than in the global chat.
     */
    fun sendTriageChat(
        incident: Incident,
        occurrenceCount: Int,
        prompt: String
    ) {
        val trimmed = prompt.trim()
        if (trimmed.isBlank()) return

        // An incident with no state yet is treated as having empty history and no active stream.
        val runtime = _detailStates.value[incident.id] ?: DetailRuntimeState()
        // Each incident allows one stream at a time, while different incidents can stream in
        // parallel.
        if (runtime.isStreamingChat) return

        val userMsgId = "u_${System.currentTimeMillis()}"
        // The b_ prefix and +1 offset keep the placeholder id apart from the user message id.
        val botMsgId = "b_${System.currentTimeMillis() + 1}"

        val userMsg = TriageChatMessage(
            id = userMsgId,
            isUser = true,
            text = trimmed
        )
        val botPlaceholder = TriageChatMessage(
            id = botMsgId,
            isUser = false,
            text = "",
            sourceLabel = "Thinking...",
            isStreaming = true
        )

        // History comes from the state read before the append, so the current prompt is not part
        // of the context.
        val previousHistory = runtime.chatMessages
        val trailingHistory = previousHistory.takeLast(4)
        val historyText = trailingHistory.joinToString("\n") {
            val role = if (it.isUser) "Operator" else "EdgeOps"
            "$role: ${it.text}"
        }

        // The transform works on the latest state s, not the earlier runtime snapshot, so
        // concurrent updates are not lost.
        updateDetailState(incident.id) { s ->
            s.copy(chatMessages = s.chatMessages + userMsg + botPlaceholder, isStreamingChat = true)
        }

        // Token and final updates go through updateDetailState, keyed by incident.id, so they land
        // in the right incident even if the UI moved elsewhere.
        viewModelScope.launch {
            sendTriageChatReply(incident, occurrenceCount, trimmed, historyText, botMsgId)
        }
    }

    /**
     * Returns early if a sync is already running. The whole pipeline runs in one coroutine, and
     * each failure step ends it with return@launch.
     */
    fun syncSlackFromBackend(userInitiated: Boolean = true) {
        if (_isSyncingSlack.value) return
        viewModelScope.launch {
            _isSyncingSlack.value = true
            try {
                // The orgId is read from settings at this moment and is null while settings are
                // still Loading.
                val orgId = (settingsUiState.value as? UiState.Success)?.data?.orgId
                val statusResult = cloudRunClient.fetchSlackStatus(orgId)
                // A failed status fetch ends the sync with Error status. The cached inbox stays,
                // and a snackbar appears only for user-initiated runs.
                statusResult.exceptionOrNull()?.let { error ->
                    _slackStatus.value = UiState.Error(error.localizedMessage ?: "Could not reach EdgeOps backend.")
                    if (userInitiated) {
                        _snackbarMessage.value = "Offline or backend unreachable — showing cached inbox."
                    }
                    return@launch
                }

                val status = statusResult.getOrThrow()
                _slackStatus.value = UiState.Success(status)

                // With a disconnected workspace, channels are cleared and no messages are synced.
                if (!status.connected) {
                    _slackChannels.value = emptyList()
                    if (userInitiated) {
                        _snackbarMessage.value = "No Slack workspace connected yet."
                    }
                    return@launch
                }

                val currentSettings = (settingsUiState.value as? UiState.Success)?.data
                // The comparison with false is true both when settings have not loaded (null) and
                // when onboarding is needed. Blank backend values become a null orgId and a fixed
                // default name.
                if (currentSettings?.needsOnboarding() != false) {
                    repository.completeOnboarding(
                        orgId = status.orgId.takeIf { it.isNotBlank() },
                        orgName = status.teamName.takeIf { it.isNotBlank() } ?: "CalmDuty"
                    )
                }

                // The backend orgId wins. If it is blank, the settings orgId is used, or an empty
                // string when that is missing too.
                val activeOrgId = status.orgId.ifBlank { orgId.orEmpty() }
                // A failed channel fetch is ignored, and the sync continues with messages.
                cloudRunClient.fetchSlackChannels(activeOrgId).onSuccess { channels ->
                    _slackChannels.value = channels
                }

                // A failed message sync stops before any scores or incidents change.
                val syncResult = cloudRunClient.syncSlackMessages(activeOrgId)
                syncResult.exceptionOrNull()?.let { error ->
                    if (userInitiated) {
                        _snackbarMessage.value = error.localizedMessage ?: "Slack sync failed."
                    }
                    return@launch
                }

                val synced = syncResult.getOrThrow()
                // Merges into a copy of the current scores. Messages without scores leave any
                // earlier entry for the same id untouched.
                val scoreMap = _decisionScores.value.toMutableMap()
                synced.forEach { msg ->
                    val docId = EdgeOpsRepository.buildDeterministicSlackDocId(currentUserId, msg.externalId)
                    msg.decisionScores?.let { scoreMap[docId] = it }
                }
                _decisionScores.value = scoreMap
                // Caps how many messages per sync get stored, triaged and briefed.
                val syncBatchLimit = 25

                // Sorts by priority descending, treating a missing score as 0, then by newest
                // timestamp. Null timestamps compare as smallest, so they come last.
                val sorted = synced.sortedWith(
                    compareByDescending<SyncedSlackMessage> { it.decisionScores?.priorityScore ?: 0 }
                        .thenByDescending { it.timestampMillis }
                )
                    .take(syncBatchLimit)
                // A snapshot of incident ids at this moment. Duplicates it misses are still caught
                // by insertSyncedIncidentIfAbsent.
                val existingIncidents = (incidentsState.value as? UiState.Success)?.data.orEmpty()
                val existingIds = existingIncidents.map { it.id }.toSet()
                var newCount = 0

                for (msg in sorted) {
                    val docId = EdgeOpsRepository.buildDeterministicSlackDocId(currentUserId, msg.externalId)
                    val shield = LocalPrivacyShield.redactLocally(msg.rawMessage)
                    // Raw text is remembered for every message in the batch, including ones that
                    // already exist, before the skip below.
                    repository.rememberLocalRawMessage(docId, shield.rawText)

                    // Existing incidents keep their stored triage and status, so a re-sync does
                    // not overwrite user changes.
                    if (docId in existingIds) {
                        continue
                    }

                    val cleanTitle = LocalPrivacyShield.deriveCleanTitle(msg.title, msg.rawMessage, msg.channel)
                    val scores = msg.decisionScores
                    val noiseSuppressed: Boolean
                    val severity: IncidentSeverity
                    val triageSummary: String
                    val suggestedReply: String
                    val inferenceSource: InferenceSourceType

                    // Scored messages skip local triage. Their severity comes from the bucket and
                    // the priority score.
                    if (scores != null) {
                        noiseSuppressed = scores.bucket == "hidden_noise"
                        // hidden_noise overrides the score. Otherwise, for example, 90 maps to
                        // HIGH, 60 to MEDIUM and 40 to LOW.
                        severity = when {
                            noiseSuppressed -> IncidentSeverity.NOISE
                            scores.priorityScore >= 85 -> IncidentSeverity.HIGH
                            scores.priorityScore >= 55 -> IncidentSeverity.MEDIUM
                            else -> IncidentSeverity.LOW
                        }
                        triageSummary = if (noiseSuppressed) {
                            "Routine FYI notification filtered automatically (gemini-decision-1 · 0 output tokens)."
                        } else {
                            "Scored ${scores.priorityScore}% priority (Needs action ${(scores.needsAction * 100).toInt()}% · Risk ${(scores.revenueRisk * 100).toInt()}%) by gemini-decision-1 at 0 output tokens. Tap Check what happened for full diagnosis."
                        }
                        // Scored messages get a fixed acknowledgement reply that mentions the
                        // channel.
                        suggestedReply =
                            "Thanks for flagging this in ${msg.channel}. We're reviewing it now and will follow up shortly."
                        inferenceSource = InferenceSourceType.ON_DEVICE_NANO
                    } else {
                        // Unscored messages go through local triage on scrubbed text, with the
                        // current online flag passed along.
                        val triage = aiService.runLocalTriage(
                            title = cleanTitle,
                            channel = msg.channel,
                            scrubbedMessage = shield.scrubbedText,
                            isOnline = isOnline.value
                        )
                        noiseSuppressed = triage.isNoiseSuppressed
                        severity = triage.severity
                        triageSummary = triage.triageSummary
                        suggestedReply = triage.suggestedReply
                        inferenceSource = triage.sourceType
                    }

                    // An existing diagnosis wins over the noise flag. A noise message that already
                    // has a diagnosis therefore starts as INVESTIGATED.
                    val initialStatus = when {
                        !msg.existingDiagnosis.isNullOrBlank() -> IncidentStatus.INVESTIGATED
                        noiseSuppressed -> IncidentStatus.HIDDEN_NOISE
                        else -> IncidentStatus.NEEDS_ACTION
                    }

                    // A failed insert counts as not inserted through getOrDefault(false), and the
                    // loop carries on with the next message.
                    val inserted = repository.insertSyncedIncidentIfAbsent(
                        externalId = msg.externalId,
                        title = cleanTitle,
                        channel = msg.channel,
                        severity = severity,
                        status = initialStatus,
                        noiseSuppressed = noiseSuppressed,
                        rawMessage = shield.rawText,
                        scrubbedMessage = shield.scrubbedText,
                        redactionCount = shield.redactions.size,
                        triageSummary = triageSummary,
                        suggestedReply = suggestedReply,
                        inferenceSource = inferenceSource,
                        existingDiagnosis = msg.existingDiagnosis
                    ).getOrDefault(false)

                    // Only messages the repository actually inserted count as new.
                    if (inserted) {
                        newCount++
                    }
                }

                // New inserts take precedence. Otherwise a non-empty batch means everything was
                // already present.
                if (userInitiated) {
                    val teamName = status.teamName.ifBlank { "Slack" }
                    _snackbarMessage.value = when {
                        newCount > 0 -> "Synced $newCount new Slack message(s) from $teamName"
                        sorted.isNotEmpty() -> "Inbox is up to date ($teamName)"
                        else -> "Connected to $teamName · No new messages"
                    }
                }

                // Runs on every successful sync, quiet or not, using the sorted batch of at most
                // 25 messages.
                emitProactiveBriefingIfNeeded(status.teamName.ifBlank { "EdgeOps" }, sorted)
            } finally {
                // Always releases the sync guard, including after an early return@launch.
                _isSyncingSlack.value = false
            }
        }
    }

    /**
     * Validation runs before the busy guard, so a blank name always gets feedback.
     */
    fun createWorkspaceAndEnter(orgName: String) {
        val name = orgName.trim()
        if (name.isBlank()) {
            _snackbarMessage.value = "Enter your workspace name."
            return
        }
        // Rejects a second request while one is in flight. The flag is set inside the coroutine.
        if (_isOnboardingBusy.value) return
        viewModelScope.launch {
            _isOnboardingBusy.value = true
            try {
                // Creating the organization and completing onboarding are sequential. A failure at
                // either step reports its own message.
                val orgResult = repository.createOrganization(name)
                // After both steps succeed, a quiet sync starts. It returns at once if another
                // sync is already running.
                orgResult.onSuccess { created ->
                    repository.completeOnboarding(created.id, created.orgName).fold(
                        onSuccess = {
                            _snackbarMessage.value = "Workspace \"${created.orgName}\" created."
                            syncSlackFromBackend(userInitiated = false)
                        },
                        onFailure = { err ->
                            _snackbarMessage.value = err.localizedMessage ?: "Failed to save workspace."
                        }
                    )
                }.onFailure { err ->
                    _snackbarMessage.value = err.localizedMessage ?: "Could not create workspace."
                }
            } finally {
                // Always clears the busy flag, whichever branch ran.
                _isOnboardingBusy.value = false
            }
        }
    }

    /**
     * Resolved incidents are left alone. Any other status can be re-triaged.
     */
    fun rerunLocalTriage(incident: Incident) {
        if (incident.statusEnum() == IncidentStatus.RESOLVED) return

        viewModelScope.launch {
            // Clearing error here drops any earlier cloud-check error shown for this incident.
            updateDetailState(incident.id) { it.copy(isTriaging = true, error = null) }
            try {
                val shield = LocalPrivacyShield.redactLocally(incident.rawMessage)
                val triageResult = aiService.runLocalTriage(
                    title = incident.title,
                    channel = incident.channel,
                    scrubbedMessage = shield.scrubbedText,
                    isOnline = isOnline.value
                )
                // Noise wins. An INVESTIGATED incident keeps its status. Everything else,
                // including HIDDEN_NOISE that is no longer judged noise, returns to NEEDS_ACTION.
                val nextStatus = when {
                    triageResult.isNoiseSuppressed -> IncidentStatus.HIDDEN_NOISE
                    incident.statusEnum() == IncidentStatus.INVESTIGATED -> IncidentStatus.INVESTIGATED
                    else -> IncidentStatus.NEEDS_ACTION
                }
                // saveLocalTriage's return value is not checked, so the runtime detail is applied
                // on the next step either way.
                repository.saveLocalTriage(
                    incidentId = incident.id,
                    scrubbedMessage = shield.scrubbedText,
                    redactionCount = shield.redactions.size,
                    triageSummary = triageResult.triageSummary,
                    suggestedReply = triageResult.suggestedReply,
                    inferenceSource = triageResult.sourceType,
                    noiseSuppressed = triageResult.isNoiseSuppressed,
                    severity = triageResult.severity,
                    status = nextStatus
                )
                // runtimeDetail comes from the fresh triage and is shown alongside the stored
                // result.
                updateDetailState(incident.id) {
                    it.copy(isTriaging = false, runtimeDetail = triageResult.detail)
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // On failure the triaging flag is cleared and the message goes to the snackbar
                // instead of the detail error field.
                updateDetailState(incident.id) { it.copy(isTriaging = false) }
                _snackbarMessage.value = e.localizedMessage ?: "Local triage failed."
            }
        }
    }

    /**
     * Resolved incidents cannot be moved between Hidden Noise and Needs Action.
     */
    fun toggleNoiseStatus(incident: Incident, markAsNoise: Boolean) {
        if (incident.statusEnum() == IncidentStatus.RESOLVED) return
        viewModelScope.launch {
            repository.toggleNoiseStatus(incident.id, markAsNoise).fold(
                onSuccess = {
                    _snackbarMessage.value = if (markAsNoise) "Moved to Hidden Noise" else "Restored to Needs Action"
                },
                onFailure = { error ->
                    _snackbarMessage.value = error.localizedMessage ?: "Could not update alert status."
                }
            )
        }
    }

    /**
     * Runs the cloud investigation with the connectors loaded at call time. Resolved incidents are
     * skipped.
     */
    fun checkWhatHappened(incident: Incident) {
        if (incident.statusEnum() == IncidentStatus.RESOLVED) return

        viewModelScope.launch {
            // Clears any earlier error so a retry starts from a clean state.
            updateDetailState(incident.id) { it.copy(isChecking = true, error = null) }
            val connectors = (connectorsState.value as? UiState.Success)?.data.orEmpty()

            aiService.runCloudInvestigation(incident, connectors).fold(
                onSuccess = { cloudResult ->
                    repository.saveCloudInvestigation(
                        incidentId = incident.id,
                        diagnosis = cloudResult.diagnosis,
                        toolsUsed = cloudResult.toolsExecuted.map { it.toolId },
                        totalToolsAvailable = cloudResult.totalToolsAvailable,
                        suggestedReply = cloudResult.suggestedReply
                    ).onFailure { error ->
                        _snackbarMessage.value = "Investigation ready, sync warning: ${error.localizedMessage}"
                    }
                    updateDetailState(incident.id) {
                        // The result is shown even when saving it failed. In that case the save
                        // failure appears only as a snackbar warning.
                        it.copy(isChecking = false, error = null, cloudResult = cloudResult)
                    }
                },
                onFailure = { error ->
                    updateDetailState(incident.id) {
                        // A failed investigation keeps any earlier cloudResult in the state and
                        // sets the error text.
                        it.copy(
                            isChecking = false,
                            error = error.localizedMessage ?: "Could not complete cloud check."
                        )
                    }
                }
            )
        }
    }

    /**
     * Resolving an already resolved incident is a no-op.
     */
    fun markIncidentResolved(incident: Incident, replyNote: String) {
        if (incident.statusEnum() == IncidentStatus.RESOLVED) return

        viewModelScope.launch {
            updateDetailState(incident.id) { it.copy(isResolving = true) }
            try {
                // Note fallback order: the trimmed reply note, then the incident's suggested
                // reply, then a fixed text. For example, a note of only spaces with an empty
                // suggestion gives "Marked resolved.".
                val finalNote = replyNote.trim().ifBlank { incident.suggestedReply.ifBlank { "Marked resolved." } }
                repository.markIncidentResolved(incident.id, finalNote).fold(
                    onSuccess = {
                        _snackbarMessage.value = "Marked resolved in EdgeOps"
                    },
                    onFailure = { error ->
                        _snackbarMessage.value = error.localizedMessage ?: "Failed to mark resolved."
                    }
                )
            } finally {
                // Always clears isResolving, whether the repository call succeeded or failed.
                updateDetailState(incident.id) { it.copy(isResolving = false) }
            }
        }
    }

    /**
     * Registers an MCP server connector from user input, reporting the outcome via snackbar.
     */
    fun connectMcpServer(name: String, endpointUrl: String, declaredToolsCsv: String) {
        val cleanName = name.trim()
        val cleanUrl = endpointUrl.trim()
        // Only the "http" prefix is checked, which admits both http and https URLs.
        if (cleanName.isBlank() || !cleanUrl.startsWith("http")) {
            _snackbarMessage.value = "Enter a server name and a valid http(s) MCP Server URL."
            return
        }
        viewModelScope.launch {
            connectMcpServerBody(declaredToolsCsv, cleanUrl, cleanName)
        }
    }

    /**
     * Parsing runs synchronously on the caller. Only the repository write is launched, and parse
     * errors go straight to the snackbar.
     */
    fun importOpenApiSpec(rawJson: String) {
        ConnectorUtils.parseOpenApiSpec(rawJson).fold(
            onSuccess = { (title, baseUrl, tools) ->
                viewModelScope.launch {
                    repository.addConnector(
                        name = title,
                        connectorType = "OPENAPI_SPEC",
                        endpointUrl = baseUrl,
                        toolNames = tools,
                        statusLabel = "Imported · ${tools.size} ops"
                    ).onSuccess {
                        _snackbarMessage.value = "Imported \"$title\" (${tools.size} operations)"
                    }.onFailure { error ->
                        _snackbarMessage.value = error.localizedMessage ?: "Failed to import OpenAPI spec."
                    }
                }
            },
            onFailure = { error ->
                _snackbarMessage.value = error.localizedMessage ?: "Invalid OpenAPI JSON."
            }
        )
    }

    fun toggleConnector(connector: Connector, enabled: Boolean) {
        viewModelScope.launch {
            repository.toggleConnector(connector.id, enabled)
        }
    }

    /**
     * Only success is reported. A failed delete produces no snackbar.
     */
    fun deleteConnector(connector: Connector) {
        viewModelScope.launch {
            repository.deleteConnector(connector.id).onSuccess {
                _snackbarMessage.value = "Removed ${connector.name}"
            }
        }
    }

    /**
     * Builds display rows from stored tool ids only; for example, "fetch_logs" becomes "Fetch
     * logs". The source, result text and zero latency are fixed values.
     */
    fun savedToolsForIncident(incident: Incident): List<ToolExecutionResult> {
        return incident.toolsUsed.map { toolId ->
            ToolExecutionResult(
                toolId = toolId,
                toolName = toolId.replace('_', ' ').replaceFirstChar { it.uppercase() },
                sourceLabel = "Cloud Run API",
                summaryOutput = "Executed on scrubbed Slack message.",
                latencyMs = 0
            )
        }
    }

    /**
     * MutableStateFlow.update retries on contention, so the transform can run more than once and
     * should only derive a new value. A missing entry starts from defaults.
     */
    internal fun updateDetailState(incidentId: String, transform: (DetailRuntimeState) -> DetailRuntimeState) {
        _detailStates.update { current ->
            val currentState = current[incidentId] ?: DetailRuntimeState()
            current + (incidentId to transform(currentState))
        }
    }
}
