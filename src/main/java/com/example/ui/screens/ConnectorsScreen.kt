/*
 * Renders the Connections tab: the workspace and its Slack status with a refresh button and the
 * synced channels, a form that registers an MCP server, a field that imports an OpenAPI spec, and
 * the saved connectors, each with an enable switch and a delete button. Only the form drafts are
 * kept here. Validation and every write belong to the view model; the Connect button mirrors its
 * name and http(s) URL check so a submitted draft is never rejected and then lost.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.Connector
import com.example.data.Organization
import com.example.data.SlackChannelInfo
import com.example.data.SlackWorkspaceStatus
import com.example.data.UiState
import com.example.data.UserSettings
import com.example.ui.components.Caption
import com.example.ui.components.SectionCard
import com.example.ui.components.SectionTitle
import com.example.ui.components.TopBarStatusPill
import com.example.ui.theme.bluePrimary
import com.example.ui.theme.borderHairline
import com.example.ui.theme.canvasLight
import com.example.ui.theme.emeraldOnContainer
import com.example.ui.theme.emeraldPrimary
import com.example.ui.theme.inkMuted
import com.example.ui.theme.inkPrimary
import com.example.ui.theme.inkSecondary
import com.example.ui.theme.jetBrainsMonoFontFamily
import com.example.ui.theme.roseOnContainer
import com.example.ui.theme.surfaceWhite

/**
 * Everything shown arrives as parameters, and every action leaves through a callback.
 * onConnectMcpServer gets name, URL and tools in that order, exactly as typed. The tools text is
 * passed unsplit, so splitting it on commas is left to the receiver.
 */
@Composable
fun ConnectorsScreen(
    settings: UserSettings?,
    org: Organization?,
    slackStatus: UiState<SlackWorkspaceStatus>,
    slackChannels: List<SlackChannelInfo>,
    connectorsState: UiState<List<Connector>>,
    isOnline: Boolean,
    isSyncingSlack: Boolean,
    onRefreshSlack: () -> Unit,
    onConnectMcpServer: (String, String, String) -> Unit,
    onImportOpenApiSpec: (String) -> Unit,
    onToggleConnector: (Connector, Boolean) -> Unit,
    onDeleteConnector: (Connector) -> Unit
) {
    // rememberSaveable keeps the four drafts through configuration changes and saved-state
    // restoration. Without it a half-typed form would be lost on rotation.
    var mcpName by rememberSaveable { mutableStateOf("") }
    var mcpUrl by rememberSaveable { mutableStateOf("") }
    var mcpTools by rememberSaveable { mutableStateOf("") }
    var openApiJson by rememberSaveable { mutableStateOf("") }
    // Blank counts as missing, so the organization's name wins only when it has text. For example,
    // an org name of "" with a settings name of "Ops" gives "Ops". When both are null or blank the
    // header falls back to "Workspace".
    val workspaceName = org?.orgName?.takeIf { it.isNotBlank() } ?: settings?.orgName?.takeIf { it.isNotBlank() }

    // The 88dp bottom padding lets the last connector row scroll higher than the list's bottom
    // edge. Every section is its own lazy item, added in a fixed order.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(canvasLight),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 88.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            // weight(1f) gives the title all leftover width, so the status pill stays pinned to
            // the end of the row.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.tab_connections),
                    style = MaterialTheme.typography.titleLarge,
                    color = inkPrimary,
                    modifier = Modifier.weight(1f)
                )
                TopBarStatusPill(isOnline = isOnline)
            }
        }

        item {
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(text = workspaceName ?: "Workspace", style = MaterialTheme.typography.titleMedium, color = inkPrimary)
                        // Shows whether the status fetch is loading, failed or loaded, and, once
                        // loaded, whether Slack is connected.
                        SlackStatusLine(slackStatus)
                    }
                    // A refresh needs the backend, so it is disabled offline and while a sync runs.
                    IconButton(
                        onClick = onRefreshSlack,
                        enabled = isOnline && !isSyncingSlack,
                        modifier = Modifier.size(48.dp).testTag("connectors_refresh_slack_button")
                    ) {
                        // The spinner takes the icon's place inside the same 48dp button, so the
                        // row does not shift while a sync runs.
                        if (isSyncingSlack) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = bluePrimary, strokeWidth = 2.dp)
                        } else {
                            Icon(imageVector = Icons.Rounded.Refresh, contentDescription = "Refresh Slack", tint = bluePrimary)
                        }
                    }
                }
                // With no channels only this caption shows, because the forEach below then draws
                // nothing.
                if (slackChannels.isEmpty()) {
                    Caption("No channels synced yet.")
                }
                // The channels are drawn with forEach inside the single card item, not as lazy
                // items. All of them compose together whenever the card is on screen.
                slackChannels.forEach { channel ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The lock appears only for private channels. Its content description lets
                        // screen readers announce the channel as private.
                        if (channel.isPrivate) {
                            Icon(imageVector = Icons.Rounded.Lock, contentDescription = "Private", modifier = Modifier.size(14.dp), tint = inkMuted)
                        }
                        Text(
                            text = channel.name,
                            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = jetBrainsMonoFontFamily),
                            color = inkPrimary,
                            modifier = Modifier.weight(1f)
                        )
                        // The member count is printed as given, after the channel name, which
                        // takes the remaining width.
                        Caption("${channel.memberCount} members")
                    }
                }
            }
        }

        item {
            SectionCard {
                // Three single-line drafts feed the Connect button. Each field carries its own
                // test tag.
                SectionTitle("Connect an MCP server")
                FormField(value = mcpName, onValueChange = { mcpName = it }, label = "Name", tag = "connectors_mcp_name_input")
                FormField(value = mcpUrl, onValueChange = { mcpUrl = it }, label = "Endpoint URL", tag = "connectors_mcp_url_input")
                FormField(value = mcpTools, onValueChange = { mcpTools = it }, label = "Tools (comma-separated)", tag = "connectors_mcp_tools_input")
                Button(
                    onClick = {
                        onConnectMcpServer(mcpName, mcpUrl, mcpTools)
                        mcpName = ""
                        mcpUrl = ""
                        mcpTools = ""
                    },
                    enabled = mcpName.isNotBlank() && mcpUrl.trim().startsWith("http"),
                    modifier = Modifier.testTag("connectors_mcp_connect_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = bluePrimary, contentColor = surfaceWhite)
                ) {
                    Text("Connect")
                }
            }
        }

        item {
            SectionCard {
                SectionTitle("Import an OpenAPI spec")
                // The draft is kept after Import, so a spec the parser rejects can be fixed in place.
                OutlinedTextField(
                    value = openApiJson,
                    onValueChange = { openApiJson = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).testTag("connectors_openapi_input"),
                    placeholder = { Text(text = "Paste OpenAPI JSON", color = inkMuted) },
                    textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = jetBrainsMonoFontFamily, color = inkPrimary),
                    shape = RoundedCornerShape(14.dp),
                    colors = formFieldColors()
                )
                // The only check here is that some text exists. The whole draft goes to the
                // callback unparsed, and nothing on this screen clears it.
                Button(
                    onClick = { onImportOpenApiSpec(openApiJson) },
                    enabled = openApiJson.isNotBlank(),
                    modifier = Modifier.testTag("connectors_openapi_import_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = bluePrimary, contentColor = surfaceWhite)
                ) {
                    Text("Import")
                }
            }
        }

        // The heading is a separate lazy item, so it stays visible whatever state the list below
        // is in.
        item { SectionTitle("Connectors") }
        // Each state adds different lazy items. Loading adds one spinner item. Error adds one
        // message item, falling back to fixed text when the message is blank. Success adds an
        // empty caption when needed, then one keyed row per connector.
        when (connectorsState) {
            is UiState.Loading -> item { CircularProgressIndicator(color = bluePrimary, strokeWidth = 2.5.dp) }
            is UiState.Error -> item {
                Text(text = connectorsState.message.ifBlank { "Could not load connectors." }, style = MaterialTheme.typography.bodyMedium, color = roseOnContainer)
            }
            is UiState.Success -> {
                if (connectorsState.data.isEmpty()) {
                    item { Caption("No connectors yet.") }
                }
                // Keying by id keeps each row's composition attached to its connector when the
                // list reorders or changes. LazyColumn rejects duplicate keys, so ids must be
                // unique within the list.
                items(connectorsState.data, key = { it.id }) { connector ->
                    ConnectorRow(connector = connector, onToggle = onToggleConnector, onDelete = onDeleteConnector)
                }
            }
        }
    }
}

/**
 * Loading and Error come from the status fetch itself; a loaded status may still be disconnected.
 */
@Composable
private fun SlackStatusLine(slackStatus: UiState<SlackWorkspaceStatus>) {
    when (slackStatus) {
        is UiState.Loading -> Caption("Checking Slack...")
        is UiState.Error -> Text(text = slackStatus.message.ifBlank { "Slack status unavailable." }, style = MaterialTheme.typography.bodySmall, color = roseOnContainer)
        is UiState.Success -> {
            val status = slackStatus.data
            if (status.connected) {
                // The bot suffix is added only when the bot name has text. For example, a team of
                // "Acme" with a bot of "edgebot" reads "Slack connected: Acme · @edgebot". A blank
                // team name shows "workspace" instead.
                val bot = status.botName.takeIf { it.isNotBlank() }?.let { " \u00b7 @$it" } ?: ""
                Text(text = "Slack connected: ${status.teamName.ifBlank { "workspace" }}$bot", style = MaterialTheme.typography.bodySmall, color = emeraldOnContainer)
            } else {
                // A loaded status that reports not connected gets the muted caption, not the error
                // colour.
                Caption("Slack not connected")
            }
        }
    }
}

/**
 * Draws one connector as its own card: the details in the weighted column, then the switch and the
 * delete button. The switch shows connector.enabled and only reports the new value. It moves only
 * after the caller supplies a connector whose enabled flag has changed.
 */
@Composable
private fun ConnectorRow(connector: Connector, onToggle: (Connector, Boolean) -> Unit, onDelete: (Connector) -> Unit) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(text = connector.name, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold), color = inkPrimary)
                // Joins type, tool count and status label with middle dots, for example "MCP · 4
                // tools · Active".
                Caption("${connector.connectorType} \u00b7 ${connector.toolCount} tools \u00b7 ${connector.statusLabel}")
                // The endpoint line is left out when the URL is blank. A long URL is cut to one
                // line with an ellipsis.
                if (connector.endpointUrl.isNotBlank()) {
                    Text(
                        text = connector.endpointUrl,
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = jetBrainsMonoFontFamily),
                        color = inkSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Test tags embed the connector id, so each row's switch and delete button can be
            // found separately.
            Switch(
                checked = connector.enabled,
                onCheckedChange = { onToggle(connector, it) },
                modifier = Modifier.testTag("connector_switch_${connector.id}"),
                colors = SwitchDefaults.colors(checkedTrackColor = emeraldPrimary)
            )
            // Delete calls the callback at once, with no confirmation on this screen. The content
            // description names the connector, so screen readers can tell the rows apart.
            IconButton(onClick = { onDelete(connector) }, modifier = Modifier.size(48.dp).testTag("connector_delete_${connector.id}")) {
                Icon(imageVector = Icons.Rounded.Delete, contentDescription = "Delete ${connector.name}", tint = inkSecondary)
            }
        }
    }
}

/**
 * A single-line outlined field with a floating label. It uses the shared colours, so the three MCP
 * inputs match the OpenAPI field.
 */
@Composable
private fun FormField(value: String, onValueChange: (String) -> Unit, label: String, tag: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(text = label) },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = formFieldColors()
    )
}

/**
 * Composable because OutlinedTextFieldDefaults.colors is composable. The fill is the canvas colour
 * whether focused or not, so only the border changes, from hairline to blue on focus.
 */
@Composable
private fun formFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = canvasLight,
    unfocusedContainerColor = canvasLight,
    focusedBorderColor = bluePrimary,
    unfocusedBorderColor = borderHairline
)
