/*
 * Renders the onboarding screen, where a user either names a new workspace or asks to recheck an
 * existing Slack connection, along with helpers that build a Slack app manifest and put text on
 * the clipboard. OnboardingScreen keeps only the typed organisation name as its own state. It
 * hands that name to onCreateWorkspace unchanged, while the caller-owned isBusy and
 * isCheckingSlack flags decide which buttons are enabled and whether they show spinners.
 * CopyableCodeBox is stateless too: the caller supplies the copied flag that drives its look and
 * the onCopy action, for which copyTextToClipboard is one possible implementation.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.SLACK_WEBHOOK_BASE_URL
import com.example.ui.components.TopBarStatusPill
import com.example.ui.theme.bluePrimary
import com.example.ui.theme.blueBorder
import com.example.ui.theme.blueContainer
import com.example.ui.theme.blueOnContainer
import com.example.ui.theme.borderHairline
import com.example.ui.theme.canvasLight
import com.example.ui.theme.emeraldBorder
import com.example.ui.theme.emeraldContainer
import com.example.ui.theme.emeraldOnContainer
import com.example.ui.theme.inkPrimary
import com.example.ui.theme.inkSecondary
import com.example.ui.theme.jetBrainsMonoFontFamily
import com.example.ui.theme.surfaceSubtle
import com.example.ui.theme.surfaceWhite

/**
 * Fills a fixed Slack app manifest template with the display name and the events request URL.
 * trimIndent drops the blank first line and the whitespace-only last line (the one before the
 * closing quotes), but strips no indentation, because the top-level keys start at column zero. The
 * YAML nesting therefore survives exactly as written.
 */
fun buildSlackManifestYaml(orgName: String, webhookUrl: String): String {
    // isBlank also catches whitespace-only input, so "   " becomes "EdgeOps" and the app name
    // reads "EdgeOps (EdgeOps)". take(35) keeps only the first 35 characters of a longer name and
    // returns a shorter one whole.
    val safeDisplayName = (if (orgName.isBlank()) "EdgeOps" else orgName).take(35)
    // The bot gets only read scopes for channel history, channel info and mentions, and subscribes
    // to app_mention and message.channels events. Socket mode is off, so Slack delivers those
    // events over HTTP to webhookUrl, which is inserted verbatim.
    return """
display_information:
  name: EdgeOps ($safeDisplayName)
  description: Read-only local-first Slack incident triage
features:
  bot_user:
    display_name: EdgeOps
    always_online: true
oauth_config:
  scopes:
    bot:
      - channels:history
      - channels:read
      - app_mentions:read
settings:
  event_subscriptions:
    request_url: $webhookUrl
    bot_events:
      - app_mention
      - message.channels
  org_deploy_enabled: false
  socket_mode_enabled: false
    """.trimIndent()
}

/**
 * The as? cast yields null when the service is missing or of another type, and the call then does
 * nothing and reports nothing. The label becomes the clip's description, not part of the copied
 * text.
 */
fun copyTextToClipboard(context: Context, label: String, text: String) {
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    clipboardManager?.setPrimaryClip(ClipData.newPlainText(label, text))
}

@Composable
fun OnboardingScreen(
    isOnline: Boolean,
    isBusy: Boolean,
    isCheckingSlack: Boolean,
    onCreateWorkspace: (orgName: String) -> Unit,
    onRecheckSlackConnection: () -> Unit,
    onSignOut: () -> Unit
) {
    // rememberSaveable keeps the typed name across configuration changes and saved-state
    // restoration. It stores the raw text, with leading and trailing spaces intact.
    var orgName by rememberSaveable { mutableStateOf("") }

    // safeDrawingPadding keeps content clear of system bars, cutouts and the keyboard. TopCenter
    // centres the width-capped column on wide screens.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(canvasLight)
            .safeDrawingPadding(),
        contentAlignment = Alignment.TopCenter
    ) {
        // widthIn caps the column at 520dp before fillMaxSize, so on a wide display it fills only
        // those 520dp. The padding comes after verticalScroll, so it sits inside the scrolling
        // content and scrolls with it instead of framing the viewport.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // SpaceBetween pushes the app title to the start and the status pill and sign-out
            // button to the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.app_name),
                    style = MaterialTheme.typography.titleLarge,
                    color = inkPrimary
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    TopBarStatusPill(
                        isOnline = isOnline
                    )
                    // The 48dp size gives the minimum touch target. Sign-out has no enabled
                    // condition, so it stays usable even while a workspace is being created or
                    // Slack is being checked.
                    IconButton(
                        onClick = onSignOut,
                        modifier = Modifier
                            .size(48.dp)
                            .testTag("onboarding_sign_out_button")
                    ) {
                        SignOutIcon()
                    }
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceWhite),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                border = BorderStroke(1.dp, borderHairline)
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = stringResource(R.string.onboarding_title),
                            style = MaterialTheme.typography.headlineSmall,
                            color = inkPrimary
                        )
                        Text(
                            text = "Name your workspace to start syncing Slack alerts privately on-device. If Slack is already connected on EdgeOps Web, tap Check Slack Connection below.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = inkSecondary
                        )
                    }

                    // Every keystroke is written back into orgName, which recomposes the screen
                    // and re-evaluates the Continue button's enabled rule. singleLine keeps the
                    // Enter key from inserting newlines.
                    OutlinedTextField(
                        value = orgName,
                        onValueChange = { orgName = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("onboarding_org_name_input"),
                        label = { OrgNameLabel() },
                        placeholder = { OrgNamePlaceholder() },
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = canvasLight,
                            unfocusedContainerColor = canvasLight,
                            focusedBorderColor = bluePrimary,
                            unfocusedBorderColor = borderHairline
                        )
                    )

                    // The name is sent untrimmed while enablement checks the trimmed text. For
                    // example, "  " keeps the button disabled, while " Acme " enables it and
                    // passes " Acme " to onCreateWorkspace.
                    Button(
                        onClick = { onCreateWorkspace(orgName) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp)
                            .testTag("onboarding_continue_button"),
                        enabled = !isBusy && !isCheckingSlack && orgName.trim().isNotEmpty(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = bluePrimary,
                            contentColor = surfaceWhite
                        )
                    ) {
                        // The button is disabled for the whole time isBusy is true, so the spinner
                        // state cannot be clicked again. The caller ends it by clearing isBusy.
                        if (isBusy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = surfaceWhite,
                                strokeWidth = 2.dp
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            Text(text = "Creating workspace...")
                        } else {
                            Text(
                                text = "Continue to Inbox",
                                style = MaterialTheme.typography.labelLarge
                            )
                        }
                    }

                    // Disabled while either check or creation is running, so the two actions never
                    // start at the same time. Unlike Continue, it does not depend on orgName, so
                    // an already-connected user can use it without typing a name.
                    OutlinedButton(
                        onClick = onRecheckSlackConnection,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .testTag("onboarding_check_slack_button"),
                        enabled = !isCheckingSlack && !isBusy,
                        shape = RoundedCornerShape(14.dp),
                        border = BorderStroke(1.dp, blueBorder)
                    ) {
                        if (isCheckingSlack) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = bluePrimary,
                                strokeWidth = 2.dp
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(text = "Checking Slack...", color = blueOnContainer)
                        } else {
                            // contentDescription is null because the text beside the icon already
                            // names the action for accessibility services.
                            Icon(
                                imageVector = Icons.Rounded.Refresh,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = bluePrimary
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(text = "Check Slack Connection", color = blueOnContainer)
                        }
                    }

                    // The Slack app manifest for the typed name, to paste into Slack's app setup.
                    val context = LocalContext.current
                    var manifestCopied by remember { mutableStateOf(false) }
                    val manifestYaml = buildSlackManifestYaml(orgName, SLACK_WEBHOOK_BASE_URL)
                    CopyableCodeBox(
                        label = "Slack app manifest",
                        value = manifestYaml,
                        copied = manifestCopied,
                        singleLinePreview = false,
                        testTag = "onboarding_copy_manifest"
                    ) {
                        copyTextToClipboard(context, "Slack app manifest", manifestYaml)
                        manifestCopied = true
                    }
                }
            }
        }
    }
}

/** Sign-out glyph for the top bar's icon button; the description names the action. */
@Composable
private fun SignOutIcon() {
    Icon(imageVector = Icons.AutoMirrored.Rounded.Logout, contentDescription = "Sign out", tint = inkSecondary)
}

/** Label and placeholder of the workspace name field. */
@Composable
private fun OrgNameLabel() {
    Text(text = "Workspace name")
}

@Composable
private fun OrgNamePlaceholder() {
    Text(text = "e.g. Acme Support")
}

/**
 * Shows a labelled value in a monospace box with a copy chip. The composable holds no state of its
 * own: the caller must flip copied after handling onCopy for the chip to switch to its green
 * "Copied" look. Nothing is placed on the clipboard here unless onCopy does it.
 */
@Composable
fun CopyableCodeBox(
    label: String,
    value: String,
    copied: Boolean,
    singleLinePreview: Boolean,
    testTag: String,
    onCopy: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge,
                color = inkPrimary
            )
            // clip comes before clickable so the press ripple is bounded by the rounded 10dp
            // shape. The caller-supplied testTag lets tests tell several boxes on one screen
            // apart.
            Surface(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onCopy)
                    .testTag(testTag),
                shape = RoundedCornerShape(10.dp),
                color = if (copied) emeraldContainer else blueContainer,
                border = BorderStroke(1.dp, if (copied) emeraldBorder else blueBorder)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The content description stays the copy string in both states; only the image
                    // and tint change with copied.
                    Icon(
                        imageVector = if (copied) Icons.Rounded.Check else Icons.Rounded.ContentCopy,
                        contentDescription = stringResource(R.string.cd_copy),
                        modifier = Modifier.size(14.dp),
                        tint = if (copied) emeraldOnContainer else blueOnContainer
                    )
                    Text(
                        text = if (copied) "Copied" else "Copy",
                        color = if (copied) emeraldOnContainer else blueOnContainer,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold)
                    )
                }
            }
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = surfaceSubtle,
            border = BorderStroke(1.dp, borderHairline)
        ) {
            // maxLines counts wrapped visual lines, not newline-separated ones. With
            // singleLinePreview a long URL shows at most 2 wrapped lines; otherwise a 22-line text
            // such as the manifest above shows only its first 9 before the ellipsis. The
            // truncation affects only what is drawn, not the value the caller copies.
            Text(
                text = value,
                modifier = Modifier.padding(12.dp),
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = jetBrainsMonoFontFamily),
                color = inkPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (singleLinePreview) 2 else 9
            )
        }
    }
}
