/*
 * Renders the incident inbox: a header with the workspace name, connectivity pill, re-sync and
 * sign-out buttons, one filter chip per InboxFilter, and the incident list. The view model only
 * stores the selected filter, so the filtering happens here. Incidents are then ordered by
 * decision priority with newest first on ties, and incidents that share an IncidentGrouper key
 * collapse into one row led by their highest-ranked member. The screen keeps no state of its own.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ai.LocalPrivacyShield
import com.example.data.CreatedAtDescendingComparator
import com.example.data.DecisionScores
import com.example.data.InboxFilter
import com.example.data.Incident
import com.example.data.IncidentGroup
import com.example.data.IncidentGrouper
import com.example.data.IncidentStatus
import com.example.data.UiState
import com.example.ui.components.ChannelTagPill
import com.example.ui.components.EdgeOpsPill
import com.example.ui.components.IncidentStatusPill
import com.example.ui.components.InferenceSourcePill
import com.example.ui.components.TopBarStatusPill
import com.example.ui.theme.blueBorder
import com.example.ui.theme.blueContainer
import com.example.ui.theme.blueOnContainer
import com.example.ui.theme.bluePrimary
import com.example.ui.theme.borderHairline
import com.example.ui.theme.canvasLight
import com.example.ui.theme.inkMuted
import com.example.ui.theme.inkPrimary
import com.example.ui.theme.inkSecondary
import com.example.ui.theme.roseOnContainer
import com.example.ui.theme.surfaceSubtle
import com.example.ui.theme.surfaceWhite
import com.example.viewmodel.IncidentPriorityComparator

/**
 * Needs Action keeps open work, so an incident that was investigated but not yet resolved stays
 * in it. Hidden Noise shows only suppressed alerts, and All shows every incident.
 */
private fun InboxFilter.matches(incident: Incident): Boolean = when (this) {
    // RESOLVED matches neither NEEDS_ACTION nor HIDDEN_NOISE, so resolved incidents appear only
    // under All. Because this when is an expression over the enum, adding an InboxFilter entry
    // will not compile until it gets a branch here.
    InboxFilter.NEEDS_ACTION -> incident.statusEnum() == IncidentStatus.NEEDS_ACTION ||
        incident.statusEnum() == IncidentStatus.INVESTIGATED
    InboxFilter.ALL -> true
    InboxFilter.HIDDEN_NOISE -> incident.statusEnum() == IncidentStatus.HIDDEN_NOISE
}

/**
 * Sorting before grouping makes each group's first member its lead, and groupBy keeps keys in
 * first-seen order, so the groups come out ordered by their leads. The key uses the same cleaned
 * title as the detail screen's occurrence count, so both agree on what a repeat is.
 */
private fun buildInboxGroups(
    incidents: List<Incident>,
    filter: InboxFilter,
    decisionScores: Map<String, DecisionScores>
): List<IncidentGroup> {
    // then makes CreatedAtDescendingComparator a tie-breaker only. It is consulted just when the
    // priority comparator finds two incidents equal, and then the newer of the two comes first.
    val ordering = IncidentPriorityComparator(decisionScores) then CreatedAtDescendingComparator()
    // The steps are filter, then sort, then group. Filtering first means a group only ever holds
    // incidents visible under the chosen filter, so its count reflects that filter.
    return incidents
        .filter { filter.matches(it) }
        .sortedWith(ordering)
        .groupBy { incident ->
            val cleanTitle = LocalPrivacyShield.deriveCleanTitle(incident.title, incident.rawMessage, incident.channel)
            // Incidents whose keys are equal land in one group, in their sorted order. The group
            // takes the first member as its lead and looks up scores by the lead's id, so the
            // group's scores are null when the lead has none.
            IncidentGrouper.buildKey(incident, cleanTitle)
        }
        .map { (key, members) ->
            IncidentGroup(
                groupKey = key,
                primary = members.first(),
                occurrences = members,
                scores = decisionScores[members.first().id]
            )
        }
}

/**
 * The composable only reads its parameters and reports taps through callbacks. The header, the
 * filter chips and then the list body are stacked in one Column with 12dp gaps.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun InboxScreen(
    incidentsState: UiState<List<Incident>>,
    decisionScores: Map<String, DecisionScores>,
    selectedFilter: InboxFilter,
    orgName: String,
    isOnline: Boolean,
    isSyncing: Boolean,
    onFilterSelected: (InboxFilter) -> Unit,
    onReindex: () -> Unit,
    onOpenIncident: (String) -> Unit,
    onSignOut: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(canvasLight)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // weight(1f) gives the title column all width left after the pill and the two 48dp
            // buttons, so a long workspace name shrinks instead of pushing them off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.tab_inbox),
                    style = MaterialTheme.typography.titleLarge,
                    color = inkPrimary
                )
                // A blank workspace name falls back to the app name, kept to one line with an
                // ellipsis.
                Text(
                    text = orgName.ifBlank { stringResource(R.string.app_name) },
                    style = MaterialTheme.typography.bodySmall,
                    color = inkSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            TopBarStatusPill(isOnline = isOnline)
            // Disabled while a sync runs, with a spinner in place of the icon.
            IconButton(
                onClick = onReindex,
                enabled = !isSyncing,
                modifier = Modifier.size(48.dp).testTag("inbox_resync_button")
            ) {
                if (isSyncing) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = bluePrimary, strokeWidth = 2.dp)
                } else {
                    Icon(imageVector = Icons.Rounded.Sync, contentDescription = "Re-sync Slack", tint = bluePrimary)
                }
            }
            // Sign-out has no enabled condition, so it works offline and during a sync.
            IconButton(
                onClick = onSignOut,
                modifier = Modifier.size(48.dp).testTag("inbox_sign_out_button")
            ) {
                Icon(imageVector = Icons.AutoMirrored.Rounded.Logout, contentDescription = "Sign out", tint = inkSecondary)
            }
        }

        // FlowRow wraps the chips onto further lines on narrow screens. The chips follow the
        // enum's declaration order, and each tag comes from the lowercased name: NEEDS_ACTION
        // becomes "inbox_filter_needs_action".
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            InboxFilter.entries.forEach { filter ->
                FilterChip(
                    selected = filter == selectedFilter,
                    onClick = { onFilterSelected(filter) },
                    label = { Text(text = filter.label) },
                    modifier = Modifier.testTag("inbox_filter_${filter.name.lowercase()}"),
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = surfaceWhite,
                        labelColor = inkSecondary,
                        selectedContainerColor = blueContainer,
                        selectedLabelColor = blueOnContainer
                    )
                )
            }
        }

        // Loading fills the remaining space with a centred spinner. Error shows the message, or
        // fixed text when the message is blank.
        when (incidentsState) {
            is UiState.Loading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = bluePrimary, strokeWidth = 2.5.dp)
            }
            is UiState.Error -> Text(
                text = incidentsState.message.ifBlank { "Could not load incidents." },
                style = MaterialTheme.typography.bodyMedium,
                color = roseOnContainer
            )
            is UiState.Success -> {
                // Grouping reruns only when the list, the filter or the scores change by equality,
                // not on recompositions caused by other parameters such as isSyncing or isOnline.
                val groups = remember(incidentsState.data, selectedFilter, decisionScores) {
                    buildInboxGroups(incidentsState.data, selectedFilter, decisionScores)
                }
                // The empty message names the chosen filter, because the list can hold incidents
                // that this filter hides.
                if (groups.isEmpty()) {
                    Text(
                        text = "Nothing in ${selectedFilter.label} right now.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = inkMuted
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 88.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // groupBy yields one group per key, so group keys never repeat, as
                        // LazyColumn requires. A tap opens the lead incident's id, not the whole
                        // group.
                        items(groups, key = { it.groupKey }) { group ->
                            IncidentGroupRow(group = group, onClick = { onOpenIncident(group.primary.id) })
                        }
                    }
                }
            }
        }
    }
}

/**
 * One inbox row for a group, drawn from its lead incident. Only scrubbed text is shown.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun IncidentGroupRow(group: IncidentGroup, onClick: () -> Unit) {
    val incident = group.primary
    // Computed once per row and used both for the title below and for the preview text, so neither
    // shows the raw message.
    val scrubbed = displayScrubbedMessage(incident)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("inbox_row_${incident.id}"),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, borderHairline)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The title is rebuilt from the scrubbed text, while the grouping key used the raw
            // message. Both run through the same title cleaner.
            Text(
                text = LocalPrivacyShield.deriveCleanTitle(incident.title, scrubbed, incident.channel),
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                color = inkPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The preview line is left out when nothing remains after scrubbing, so the card holds
            // only the title and pills.
            if (scrubbed.isNotBlank()) {
                Text(
                    text = scrubbed,
                    style = MaterialTheme.typography.bodySmall,
                    color = inkSecondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The pills wrap onto new lines with 6dp gaps both ways. They describe the lead
            // incident, not every member of the group.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                IncidentStatusPill(status = incident.statusEnum(), severity = incident.severityEnum())
                InferenceSourcePill(source = incident.inferenceSourceEnum())
                ChannelTagPill(channel = incident.channel)
                // The count pill appears only for real repeats. A group of three shows "×3", and a
                // single incident shows no count.
                if (group.count > 1) {
                    EdgeOpsPill(
                        text = "\u00d7${group.count}",
                        containerColor = surfaceSubtle,
                        contentColor = inkSecondary,
                        borderColor = borderHairline
                    )
                }
                // The decision pill appears only when the lead has scores. It joins the route's
                // short label and the priority score with a middle dot.
                group.scores?.let { scores ->
                    EdgeOpsPill(
                        text = "${scores.routeShortLabel()} \u00b7 ${scores.priorityScore}",
                        containerColor = blueContainer,
                        contentColor = blueOnContainer,
                        borderColor = blueBorder
                    )
                }
            }
        }
    }
}
