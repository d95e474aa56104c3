/*
 * Drives the incident detail actions straight on EdgeOpsViewModel against the sample workspace
 * served by SampleBackendRule, then checks both the per-incident DetailRuntimeState and the
 * incident list the view model publishes. Each test signs in through the UI and waits for the
 * start-up sync to deliver the wanted incident and finish. It then calls one action and polls with
 * awaitTrue, since the work runs off the main looper. Incidents are looked up again by title
 * substring on every check, so assertions see the newest copy after the view model replaces it.
 */
package com.example

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import com.example.data.Incident
import com.example.data.InferenceSourceType
import com.example.data.IncidentStatus
import com.example.data.UiState
import com.example.viewmodel.DetailRuntimeState
import com.example.viewmodel.EdgeOpsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The detail route's jobs, through the view model that MainActivity built, after a Slack sync. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class IncidentDetailTest {
    /**
     * Order 0 starts the server and points the backend property at it before order 1 launches
     * MainActivity, so the app's very first sync already reaches it.
     */
    @get:Rule(order = 0) val backend = SampleBackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Set only by incident(); helpers that read it before then throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var vm: EdgeOpsViewModel

    private fun incident(titlePart: String): Incident {
        compose.signIn()
        vm = compose.appViewModel()
        // Requiring isSyncingSlack to be false as well as a match keeps the test's own action from
        // overlapping the start-up sync.
        compose.awaitTrue { current(titlePart) != null && !vm.isSyncingSlack.value }
        return current(titlePart)!!
    }

    /**
     * Null while the list is not UiState.Success or when no title contains the part; with several
     * matches the first in list order wins.
     */
    private fun current(titlePart: String) =
        (vm.incidentsState.value as? UiState.Success)?.data?.firstOrNull { it.title.contains(titlePart) }

    /**
     * Falls back to a new DetailRuntimeState when the view model has no entry for the id yet, so
     * reads never hit null.
     */
    private fun detail(id: String) = vm.detailStates.value[id] ?: DetailRuntimeState()

    @Test fun rerunLocalTriageKeepsHeartbeatsAsNoiseAndRedactionsInPlace() {
        val heartbeat = incident("heartbeat")
        vm.rerunLocalTriage(heartbeat)
        // A set runtimeDetail together with a cleared isTriaging marks the rerun as done; the
        // heartbeat must come out still HIDDEN_NOISE.
        compose.awaitTrue { detail(heartbeat.id).runtimeDetail != null && !detail(heartbeat.id).isTriaging }
        assertEquals(IncidentStatus.HIDDEN_NOISE, current("heartbeat")!!.statusEnum())

        // The billing message holds an email: re-triage redacts the raw text kept on the device again.
        val billing = current("double charged")!!
        // Precondition: the stored raw text still has the address and at least one redaction was
        // counted, so the equality checks below test a real second redaction.
        assertTrue(billing.rawMessage.contains("jane.doe@example.com") && billing.redactionCount > 0)
        vm.rerunLocalTriage(billing)
        // A changed updatedAt shows the rerun wrote the incident back; the pre-rerun copy's
        // scrubbedMessage and count must then match exactly.
        compose.awaitTrue { current("double charged")!!.updatedAt != billing.updatedAt && !detail(billing.id).isTriaging }
        assertEquals(billing.scrubbedMessage, current("double charged")!!.scrubbedMessage)
        assertEquals(billing.redactionCount, current("double charged")!!.redactionCount)
    }

    @Test fun markAsNoiseAndRestore() {
        val outage = incident("API gateway outage")
        vm.toggleNoiseStatus(outage, markAsNoise = true)
        compose.awaitTrue { current("API gateway outage")!!.statusEnum() == IncidentStatus.HIDDEN_NOISE }
        vm.toggleNoiseStatus(outage, markAsNoise = false)
        compose.awaitTrue { current("API gateway outage")!!.statusEnum() == IncidentStatus.NEEDS_ACTION }
        // Only the last snackbar is readable here, so just the restore message is checked.
        assertEquals("Restored to Needs Action", vm.snackbarMessage.value)
    }

    @Test fun checkWhatHappenedAsksTheBackendAndSavesTheDiagnosis() {
        val outage = incident("API gateway outage")
        vm.checkWhatHappened(outage)
        // Two waits: first the detail state's cloudResult, then the stored incident's status and
        // inference source.
        compose.awaitTrue { detail(outage.id).cloudResult != null }
        assertTrue(detail(outage.id).cloudResult!!.diagnosis.isNotBlank())
        compose.awaitTrue { current("API gateway outage")!!.statusEnum() == IncidentStatus.INVESTIGATED }
        assertEquals(InferenceSourceType.CLOUD_INVESTIGATION, current("API gateway outage")!!.inferenceSourceEnum())
        // The inbox row, tagged by incident id, must now show the cloud source label.
        compose.onNodeWithTag("inbox_row_${outage.id}").assert(hasText("Cloud investigation"))
    }

    @Test fun checkWhatHappenedWithTheBackendDownShowsAnError() {
        val outage = incident("API gateway outage")
        // stop(0) closes the listener at once, so the check fails; error set, isChecking cleared
        // and no cloudResult are expected.
        backend.server.stop(0)
        vm.checkWhatHappened(outage)
        compose.awaitTrue { detail(outage.id).error != null && !detail(outage.id).isChecking }
        assertNull(detail(outage.id).cloudResult)
    }

    @Test fun markResolvedWithAReplyNote() {
        val billing = incident("double charged")
        vm.markIncidentResolved(billing, "Refunded INV-20931")
        compose.awaitTrue { current("double charged")!!.statusEnum() == IncidentStatus.RESOLVED }
        assertEquals("Marked resolved in EdgeOps", vm.snackbarMessage.value)
    }

    @Test fun triageChatAnswersAndIgnoresABlankPrompt() {
        val outage = incident("API gateway outage")
        // No wait follows, so a whitespace-only prompt must be dropped on the spot without adding
        // any chat message.
        vm.sendTriageChat(outage, occurrenceCount = 1, prompt = "   ")
        assertTrue(detail(outage.id).chatMessages.isEmpty())
        vm.sendTriageChat(outage, occurrenceCount = 1, prompt = "Who should I page?")
        // Exactly two messages, the user's question then the reply; the destructuring below
        // depends on that order.
        compose.awaitTrue { !detail(outage.id).isStreamingChat && detail(outage.id).chatMessages.size == 2 }
        val (question, answer) = detail(outage.id).chatMessages
        assertEquals("Who should I page?", question.text)
        assertTrue(!answer.isUser && answer.text.isNotBlank())
        assertNotNull(answer.sourceLabel)
    }
}
