/*
 * Provides the app's Firestore access for incidents, connectors, user settings and organizations,
 * and keeps raw incident text only in process memory. Every read and write first resolves the
 * signed-in user through currentUserId. Flows check that user against the caller's userId when
 * they are collected and then mirror live snapshots. Writes return a Result: cancellation is
 * rethrown, and any other exception goes to handleFirestoreError and becomes a failure. Synced
 * Slack incidents get a document ID built from the user and the external event ID, and the raw
 * message is stored in the vault under that same ID.
 */
package com.example.data

import android.content.Context
import android.util.Log
import com.example.R
import com.example.firebase.OperationType
import com.example.firebase.handleFirestoreError
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.firestoreSettings
import com.google.firebase.firestore.persistentCacheSettings
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.absoluteValue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

/*
 * Declares a private log tag constant, visible only within this file.
 */
private const val REPO_TAG = "EdgeOpsRepository"

class EdgeOpsRepository(
    private val db: FirebaseFirestore,
    internal val auth: FirebaseAuth = Firebase.auth
) {
    // In-memory store for raw messages; these are never written to Firestore.
    internal val localRawMessageVault = ConcurrentHashMap<String, String>()

    /**
     * Trims the text and caps it at 2000 characters before storing it. A blank ID or blank text is
     * ignored. A later call with the same incidentId replaces the earlier entry.
     */
    fun rememberLocalRawMessage(incidentId: String, rawText: String) {
        val clean = rawText.trim().take(2000)
        if (incidentId.isNotBlank() && clean.isNotBlank()) {
            localRawMessageVault[incidentId] = clean
        }
    }

    /**
     * Secondary constructor that builds the Firestore instance from the Android context through
     * createConfiguredFirestore and uses the default auth.
     */
    constructor(
        context: Context
    ) : this(
        db = createConfiguredFirestore(context)
    )

    /**
     * Read again on every access, so it follows sign-in changes. A missing user or a blank uid
     * throws IllegalStateException. Write methods that discard the value read it only for this
     * check.
     */
    private val currentUserId: String
        get() = auth.currentUser?.uid
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("User must be signed in with Google before accessing Firestore.")

    // ──────────────────────────────────────────────────────────────────────────
    // INCIDENT QUERIES (READS)
    // ──────────────────────────────────────────────────────────────────────────
    fun observeIncidents(userId: String): Flow<List<Incident>> {
        // The flow is cold, so the user check runs each time it is collected, not when
        // observeIncidents is called. A mismatch throws inside the collector.
        return flow {
            val verifiedUserId = currentUserId
            check(verifiedUserId == userId) { "Authenticated user mismatch." }

            // Only documents whose userId equals the verified user are queried. IncidentsMappedFlow
            // keeps the LIVE_SLACK incidents, puts back the raw text from the local vault and sorts
            // them newest first. Stream errors go to handleFirestoreError as a LIST on the collection.
            emitAll(
                IncidentsMappedFlow(
                    db.collection("incidents")
                        .whereEqualTo("userId", verifiedUserId)
                        .snapshots(),
                    this@EdgeOpsRepository
                )
                    .catch { e ->
                        handleFirestoreError(e, OperationType.LIST, "incidents")
                    }
            )
        }
    }

    /**
     * Writes a live-synced Slack incident under a deterministic document ID,
     * so repeated deliveries of the same external event map to one document.
     */
    suspend fun insertSyncedIncidentIfAbsent(
        externalId: String,
        title: String,
        channel: String,
        severity: IncidentSeverity,
        status: IncidentStatus,
        noiseSuppressed: Boolean,
        rawMessage: String,
        scrubbedMessage: String,
        redactionCount: Int,
        triageSummary: String,
        suggestedReply: String,
        inferenceSource: InferenceSourceType,
        existingDiagnosis: String? = null // Incoming diagnosis to save immediately
    ): Result<Boolean> {
        // Holds the collection name until the document reference exists, so an error raised before
        // that point is reported against "incidents".
        var docPath = "incidents"
        try {
            val verifiedUserId = currentUserId
            // The same user and externalId always give the same ID, so a repeated delivery targets
            // the same document.
            val docId = buildDeterministicSlackDocId(verifiedUserId, externalId)
            val docRef = db.collection("incidents").document(docId)
            // From here on, errors are reported with the full document path.
            docPath = docRef.path

            // Never send the raw pre-redaction Slack message to Firebase.
            rememberLocalRawMessage(docId, rawMessage)

            // Every text field is trimmed and length-capped. A blank title becomes "Slack Alert",
            // a blank channel becomes "#general", and a blank scrubbed message falls back to the
            // first 2000 characters of the title. redactionCount is clamped, so 73 becomes 50 and
            // -1 becomes 0. filterValues removes a null or blank diagnosis so that the field is
            // left out.
            val payload = mapOf<String, Any?>(
                "userId" to verifiedUserId,
                "title" to title.trim().take(200).ifBlank { "Slack Alert" },
                "channel" to channel.trim().take(60).ifBlank { "#general" },
                "industryPack" to "LIVE_SLACK",
                "severity" to severity.name,
                "status" to status.name,
                "noiseSuppressed" to noiseSuppressed,
                "scrubbedMessage" to scrubbedMessage.trim().take(2000).ifBlank { title.take(2000) },
                "redactionCount" to redactionCount.coerceIn(0, 50),
                "triageSummary" to triageSummary.trim().take(1000),
                "suggestedReply" to suggestedReply.trim().take(2000),
                "inferenceSource" to inferenceSource.name,
                "diagnosis" to existingDiagnosis?.trim()?.take(3000)?.ifBlank { null },
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            ).filterValues { it != null }

            // set writes the whole payload to the document. The raw message was stored in the
            // vault before this call, so it stays in memory even if the write fails.
            docRef.set(payload).await()
            return Result.success(true)
        } catch (e: CancellationException) {
            // Rethrowing lets coroutine cancellation propagate instead of turning it into a failed
            // Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docPath)
            return Result.failure(e)
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // INCIDENT OPERATIONS (WRITES)
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Saves the local/on-device triage representation.
     * RULE: Only the scrubbed message is sent to Firestore. No raw logs, no cloud investigation data.
     */
    suspend fun saveLocalTriage(
        incidentId: String,
        scrubbedMessage: String,
        redactionCount: Int,
        triageSummary: String,
        suggestedReply: String,
        inferenceSource: InferenceSourceType,
        noiseSuppressed: Boolean,
        severity: IncidentSeverity,
        status: IncidentStatus
    ): Result<Unit> {
        // Built before validation, so a blank ID is reported as "incidents/".
        val docPath = "incidents/$incidentId"
        try {
            // Evaluated only for its sign-in check, which throws when no user is signed in.
            currentUserId
            require(incidentId.isNotBlank()) { "Incident ID required" }

            // Only stripped, redacted fields are written
            val updateMap = mapOf(
                "scrubbedMessage" to scrubbedMessage.trim().take(2000),
                "redactionCount" to redactionCount.coerceIn(0, 50),
                "triageSummary" to triageSummary.trim().take(1000),
                "suggestedReply" to suggestedReply.trim().take(2000),
                "inferenceSource" to inferenceSource.name,
                "noiseSuppressed" to noiseSuppressed,
                "severity" to severity.name,
                "status" to status.name,
                "updatedAt" to FieldValue.serverTimestamp()
            )

            // A Firestore update changes only the listed fields and fails if the document does not
            // exist.
            db.collection("incidents").document(incidentId).update(updateMap).await()
            return Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, docPath)
            return Result.failure(e)
        }
    }

    /**
     * Saves results from deep cloud investigation.
     */
    suspend fun saveCloudInvestigation(
        incidentId: String,
        diagnosis: String,
        toolsUsed: List<String>,
        totalToolsAvailable: Int,
        suggestedReply: String
    ): Result<Unit> {
        val docPath = "incidents/$incidentId"
        try {
            currentUserId
            require(incidentId.isNotBlank()) { "Incident ID required" }

            // Each tool name is cut to 120 characters and then only the first 10 are kept. Status
            // and inference source are written as fixed strings, which replace whatever the triage
            // step set.
            val updateMap = mapOf(
                "diagnosis" to diagnosis.trim().take(3000),
                "toolsUsed" to toolsUsed.map { it.take(120) }.take(10),
                "totalToolsAvailable" to totalToolsAvailable.coerceIn(0, 500),
                "investigatedRole" to "SUPPORT", // Defaults to support investigator
                "suggestedReply" to suggestedReply.trim().take(2000),
                "inferenceSource" to "CLOUD_INVESTIGATION",
                "status" to "INVESTIGATED",
                "updatedAt" to FieldValue.serverTimestamp()
            )

            db.collection("incidents").document(incidentId).update(updateMap).await()
            return Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, docPath)
            return Result.failure(e)
        }
    }

    /**
     * Records human-approved final reply and tags final investigator role.
     */
    suspend fun markIncidentResolved(
        incidentId: String,
        replyNote: String
    ): Result<Unit> {
        val docPath = "incidents/$incidentId"
        try {
            currentUserId
            require(incidentId.isNotBlank()) { "Incident ID required" }

            // Resetting slackPosted to false on every resolve marks the approved reply as not yet
            // posted.
            val updateMap = mapOf(
                "status" to "RESOLVED",
                "approvedReply" to replyNote.trim().take(2000),
                "approvedByRole" to "SUPPORT",
                "slackPosted" to false,
                "updatedAt" to FieldValue.serverTimestamp()
            )

            db.collection("incidents").document(incidentId).update(updateMap).await()
            return Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, docPath)
            return Result.failure(e)
        }
    }

    /**
     * Toggles incident status between noise and actionable.
     */
    suspend fun toggleNoiseStatus(
        incidentId: String,
        markAsNoise: Boolean
    ): Result<Unit> {
        val docPath = "incidents/$incidentId"
        try {
            currentUserId
            require(incidentId.isNotBlank()) { "Incident ID required" }
            // The status and the noiseSuppressed flag are derived from the same argument, so the
            // two fields are written in agreement.
            val nextStatus = if (markAsNoise) IncidentStatus.HIDDEN_NOISE else IncidentStatus.NEEDS_ACTION

            val updateMap = mapOf(
                "status" to nextStatus.name,
                "noiseSuppressed" to markAsNoise,
                "updatedAt" to FieldValue.serverTimestamp()
            )

            db.collection("incidents").document(incidentId).update(updateMap).await()
            return Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, docPath)
            return Result.failure(e)
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // CONNECTOR OPERATIONS (QUERIES & WRITES)
    // ──────────────────────────────────────────────────────────────────────────
    fun observeConnectors(userId: String): Flow<List<Connector>> {
        return flow {
            val verifiedUserId = currentUserId
            check(verifiedUserId == userId) { "Authenticated user mismatch." }

            emitAll(
                db.collection("connectors")
                    .whereEqualTo("userId", verifiedUserId)
                    .snapshots()
                    .map { snap ->
                        snap.documents.mapNotNull { it.toObject(Connector::class.java) }
                            .sortedByDescending { it.createdAt }
                    }
                    .catch { e ->
                        handleFirestoreError(e, OperationType.LIST, "connectors")
                    }
            )
        }
    }

    suspend fun addConnector(
        name: String,
        connectorType: String,
        endpointUrl: String,
        toolNames: List<String>,
        statusLabel: String
    ): Result<String> {
        // Holds the collection name until document() has generated an ID.
        var docPath = "connectors"
        try {
            val verifiedUserId = currentUserId
            // document() with no argument creates a new random ID without contacting the server.
            // That ID is returned on success.
            val docRef = db.collection("connectors").document()
            docPath = docRef.path

            // The first 50 names are taken before trimming and removing blanks, so the stored list
            // can hold fewer than 50 entries. For example, ["a", " ", "b"] is stored as ["a", "b"]
            // with toolCount 2.
            val safeTools = toolNames
                .take(50)
                .map { it.trim().take(120) }
                .filter { it.isNotBlank() }

            val payload = mapOf(
                "userId" to verifiedUserId,
                "name" to name.trim().take(120),
                "connectorType" to connectorType,
                "endpointUrl" to endpointUrl.trim().take(500),
                "toolNames" to safeTools,
                "toolCount" to safeTools.size.coerceIn(0, 200),
                "enabled" to true, // Active by default
                "statusLabel" to statusLabel.trim().take(80),
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )

            docRef.set(payload).await()
            return Result.success(docRef.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docPath)
            return Result.failure(e)
        }
    }

    suspend fun toggleConnector(
        connectorId: String,
        enabled: Boolean
    ): Result<Unit> {
        val docPath = "connectors/$connectorId"
        try {
            currentUserId
            require(connectorId.isNotBlank()) { "Connector ID required" }

            // The label follows the enabled flag and replaces any label chosen when the connector
            // was added.
            val updateMap = mapOf(
                "enabled" to enabled,
                "statusLabel" to if (enabled) "Connected" else "Paused",
                "updatedAt" to FieldValue.serverTimestamp()
            )

            db.collection("connectors").document(connectorId).update(updateMap).await()
            return Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, docPath)
            return Result.failure(e)
        }
    }

    suspend fun deleteConnector(connectorId: String): Result<Unit> {
        val docPath = "connectors/$connectorId"
        try {
            currentUserId
            require(connectorId.isNotBlank()) { "Connector ID required" }
            // Deletes only the connector document. Its tool names and other fields were stored
            // inside that document.
            db.collection("connectors").document(connectorId).delete().await()
            return Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, docPath)
            return Result.failure(e)
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // USER SETTINGS OPERATIONS (QUERIES & WRITES)
    // ──────────────────────────────────────────────────────────────────────────
    fun observeUserSettings(userId: String): Flow<UserSettings?> {
        return flow {
            val verifiedUserId = currentUserId
            check(verifiedUserId == userId) { "Authenticated user mismatch." }

            // Listens to the single settings document whose ID is the user's uid. A missing
            // document emits null. An existing one has its userId set from the verified uid
            // through copy.
            emitAll(
                db.collection("user_settings").document(verifiedUserId)
                    .snapshots()
                    .map { doc ->
                        doc.takeIf { it.exists() }?.toObject(UserSettings::class.java)?.copy(userId = verifiedUserId)
                    }
                    .catch { e ->
                        handleFirestoreError(e, OperationType.GET, "user_settings/$verifiedUserId")
                    }
            )
        }
    }

    fun observeOrganization(userId: String, orgId: String): Flow<Organization?> {
        return flow {
            val verifiedUserId = currentUserId
            check(verifiedUserId == userId) { "Authenticated user mismatch." }

            // A blank orgId emits a single null and completes without opening a listener.
            if (orgId.isBlank()) {
                emit(null)
                return@flow
            }

            // Emits null while the organization document does not exist and the mapped object once
            // it does. Errors are reported as a GET on the org path.
            emitAll(
                db.collection("orgs").document(orgId)
                    .snapshots()
                    .map { doc ->
                        doc.takeIf { it.exists() }?.toObject(Organization::class.java)
                    }
                    .catch { e ->
                        handleFirestoreError(e, OperationType.GET, "orgs/$orgId")
                    }
            )
        }
    }

    suspend fun createOrganization(orgName: String): Result<Organization> {
        var docPath = "orgs"
        try {
            val verifiedUserId = currentUserId
            // The name is trimmed and cut to 120 characters before the blank check, so an
            // all-whitespace name is rejected.
            val cleanName = orgName.trim().take(120)
            require(cleanName.isNotBlank()) { "Workspace name is required." }

            val docRef = db.collection("orgs").document()
            docPath = docRef.path
            // The webhook URL ends with the new organization's document ID, so each organization
            // gets its own URL.
            val webhookUrl = "$SLACK_WEBHOOK_BASE_URL${docRef.id}"

            val payload = mapOf<String, Any>(
                "userId" to verifiedUserId,
                "orgName" to cleanName,
                "operatorRole" to "SUPPORT",
                "webhookUrl" to webhookUrl,
                "slackConnected" to false,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )

            docRef.set(payload).await()
            // The Organization is built locally from the same values instead of being read back,
            // so the server timestamps are not part of it.
            return Result.success(Organization(
                id = docRef.id,
                userId = verifiedUserId,
                orgName = cleanName,
                operatorRole = "SUPPORT",
                webhookUrl = webhookUrl,
                slackConnected = false
            ))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docPath)
            return Result.failure(e)
        }
    }

    suspend fun completeOnboarding(orgId: String?, orgName: String?): Result<Unit> {
        // A sign-in failure is returned as a failure directly, without going through
        // handleFirestoreError.
        val verifiedUserId = try {
            currentUserId
        } catch (e: Exception) {
            return Result.failure(e)
        }
        val docPath = "user_settings/$verifiedUserId"
        try {
            val docRef = db.collection("user_settings").document(verifiedUserId)
            // One read decides whether to update the existing settings or create them.
            val existing = docRef.get().await()

            // Blank or missing values become null, and filterValues then drops them. An update
            // therefore keeps the stored orgId and orgName, and a create leaves those fields out.
            val cleanOrgId = orgId?.trim()?.take(128)?.ifBlank { null }
            val cleanOrgName = orgName?.trim()?.take(120)?.ifBlank { null }

            // Only the create path sets userId and activePack. The update path leaves those fields
            // unchanged.
            if (existing.exists()) {
                val updateMap = mapOf<String, Any?>(
                    "orgId" to cleanOrgId,
                    "orgName" to cleanOrgName,
                    "activeRole" to "SUPPORT",
                    "onboardingCompleted" to true,
                    "updatedAt" to FieldValue.serverTimestamp()
                ).filterValues { it != null }
                docRef.update(updateMap).await()
            } else {
                val createMap = mapOf<String, Any?>(
                    "userId" to verifiedUserId,
                    "orgId" to cleanOrgId,
                    "orgName" to cleanOrgName,
                    "onboardingCompleted" to true,
                    "activePack" to "LIVE_SLACK",
                    "activeRole" to "SUPPORT",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                ).filterValues { it != null }
                docRef.set(createMap).await()
            }
            return Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, docPath)
            return Result.failure(e)
        }
    }

    companion object {
        /**
         * Uses the application context to read the database ID from resources, then gets the
         * Firestore instance for that database.
         */
        fun createConfiguredFirestore(context: Context): FirebaseFirestore {
            val appContext = context.applicationContext
            val databaseId = appContext.getString(R.string.firestore_database_id)
            val firestore = FirebaseFirestore.getInstance(databaseId)

            // Persistent cache can only be configured before Firestore has been used in this instance.
            try {
                // Enables the persistent on-disk cache. Firestore throws IllegalStateException
                // when settings are changed after the instance is already in use, and that case is
                // only logged.
                firestore.firestoreSettings = firestoreSettings {
                    setLocalCacheSettings(persistentCacheSettings { })
                }
            } catch (e: IllegalStateException) {
                // It is safe to ignore if the database is already initialized
                Log.d(REPO_TAG, "Firestore persistent cache already configured: ${e.message}")
            }

            // Returned whether or not the settings call succeeded.
            return firestore
        }

        /**
         * Example: userId "ab-12.Cd34efGH99" loses its non-alphanumeric characters to give
         * "ab12Cd34efGH99", which is cut to "ab12Cd34ef". externalId "C01:1700.5" becomes
         * "C01_1700_5". The result is "slack_ab12Cd34ef_C01_1700_5".
         */
        fun buildDeterministicSlackDocId(userId: String, externalId: String): String {
            val safeExternalId = externalId.replace(Regex("[^a-zA-Z0-9_-]"), "_")
            val safeUserId = userId.replace(Regex("[^a-zA-Z0-9]"), "").take(10)
            val candidate = "slack_${safeUserId}_$safeExternalId"
            // Long candidates fall back to a hash of the external ID.
            return if (candidate.length <= 120) candidate else "slack_${safeUserId}_${externalId.hashCode().absoluteValue}"
        }
    }
}
