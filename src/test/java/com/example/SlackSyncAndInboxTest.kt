/*
 * Covers the sync the app runs right after sign-in against the sample workspace, and how the inbox
 * shows its result. syncedIncidents reads the incident list from the view model, while shownRowIds
 * reads the visible rows from the Compose semantics tree by their "inbox_row_" test tags. Together
 * they let the filter test compare what each tab renders with each incident's status. Rows are
 * counted only if present in the semantics tree, so the ALL size check depends on every row being
 * laid out at this screen size.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.example.data.InboxFilter
import com.example.data.IncidentStatus
import com.example.data.UiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Slack sync at the app's start against the backend replacement server, and the inbox. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SlackSyncAndInboxTest {
    @get:Rule(order = 0) val backend = SampleBackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits for a non-empty list and returns that snapshot; later updates are not reflected in it.
     */
    private fun syncedIncidents() = compose.appViewModel().let { vm ->
        compose.awaitTrue { (vm.incidentsState.value as? UiState.Success)?.data?.isNotEmpty() == true }
        (vm.incidentsState.value as UiState.Success).data
    }

    private fun shownRowIds(): Set<String> {
        // Lets the last tap recompose before rows are collected; the Set removes repeated ids.
        compose.waitForIdle()
        val isRow = SemanticsMatcher("inbox row") {
            it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("inbox_row_") == true
        }
        return compose.onAllNodes(isRow).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.TestTag].removePrefix("inbox_row_") }.toSet()
    }

    @Test fun syncAtStartFillsTheInboxAndARowOpensItsDetail() {
        compose.signIn()
        val incidents = syncedIncidents()
        val vm = compose.appViewModel()
        // Sync results also carry decision scores, which must reach the view model.
        compose.awaitTrue { vm.decisionScores.value.isNotEmpty() }
        assertTrue(incidents.any { it.title.contains("API gateway outage") })
        compose.waitForText("Northwind Payments")
        // Switches to ALL first so the outage row is shown whichever filter the inbox starts on.
        compose.onNodeWithTag("inbox_filter_all").performClick()
        val outage = incidents.first { it.title.contains("API gateway outage") }
        compose.onNodeWithTag("inbox_row_${outage.id}").performClick()
        compose.waitForTag("detail_back_button")
    }

    @Test fun filtersShowOnlyTheirIncidents() {
        compose.signIn()
        val incidents = syncedIncidents()
        InboxFilter.entries.forEach { filter ->
            compose.onNodeWithTag("inbox_filter_${filter.name.lowercase()}").performClick()
            assertEquals(filter, compose.appViewModel().selectedFilter.value)
            // Maps each shown row back to its incident; first throws if a row is not in the
            // snapshot.
            val shown = shownRowIds().map { id -> incidents.first { it.id == id }.statusEnum() }
            when (filter) {
                InboxFilter.ALL -> assertEquals(incidents.size, shown.size)
                InboxFilter.HIDDEN_NOISE -> assertTrue(shown.isNotEmpty() && shown.all { it == IncidentStatus.HIDDEN_NOISE })
                // The isNotEmpty checks also require the sample to hold incidents of both kinds.
                InboxFilter.NEEDS_ACTION -> assertTrue(shown.isNotEmpty() && shown.none { it == IncidentStatus.HIDDEN_NOISE || it == IncidentStatus.RESOLVED })
            }
        }
    }

    @Test fun unreachableBackendIsAnErrorAndAddsNoIncidents() {
        // Stopped before sign-in, so the start-up sync fails; slackStatus must become Error while
        // incidents settle as an empty Success.
        backend.server.stop(0)
        compose.signIn()
        val vm = compose.appViewModel()
        compose.awaitTrue { vm.slackStatus.value is UiState.Error }
        compose.awaitTrue { vm.incidentsState.value is UiState.Success }
        assertEquals(emptyList<Any>(), (vm.incidentsState.value as UiState.Success).data)
    }
}
