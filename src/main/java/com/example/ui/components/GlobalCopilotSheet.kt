/*
 * Renders a floating copilot button with an unread badge and the modal bottom sheet it opens,
 * where the user chats with the copilot, picks quick prompts and controls notifications. The sheet
 * keeps only the draft input text as its own state. Messages, the streaming flag and the
 * notification flag all come in as parameters, and every user action leaves through a callback, so
 * the caller owns the conversation and decides when the sheet is shown. While isStreaming is true,
 * the briefing chip, the prompt chips and the send button ignore taps. Each message body is passed
 * through formatCopilotMarkdown before it is drawn.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.TriageChatMessage
import com.example.ui.theme.blueBorder
import com.example.ui.theme.blueContainer
import com.example.ui.theme.bluePrimary
import com.example.ui.theme.borderHairline
import com.example.ui.theme.canvasLight
import com.example.ui.theme.inkMuted
import com.example.ui.theme.inkPrimary
import com.example.ui.theme.inkSecondary
import com.example.ui.theme.roseOnContainer
import com.example.ui.theme.surfaceWhite

/**
 * Stateless button: the caller supplies the unread count and handles the click, usually by
 * composing GlobalCopilotSheet.
 */
@Composable
fun GlobalCopilotFab(
    unreadCount: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    BadgedBox(
        badge = {
            if (unreadCount > 0) {
                Badge(
                    containerColor = roseOnContainer,
                    contentColor = surfaceWhite
                ) {
                    // Counts above 9 collapse to a fixed label, so 12 shows "9+" while 9 shows
                    // "9", which keeps the badge narrow.
                    Text(
                        text = if (unreadCount > 9) "9+" else unreadCount.toString(),
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }
        },
        modifier = modifier
    ) {
        // The test tag lets UI tests find the button without relying on its content description.
        FloatingActionButton(
            onClick = onClick,
            modifier = Modifier.testTag("global_copilot_fab"),
            shape = CircleShape,
            containerColor = bluePrimary,
            contentColor = surfaceWhite,
            elevation = FloatingActionButtonDefaults.elevation(
                defaultElevation = 4.dp
            )
        ) {
            Icon(
                imageVector = Icons.Outlined.AutoAwesome,
                contentDescription = "Open CalmDuty Copilot",
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun GlobalCopilotSheet(
    workspaceName: String,
    trackedCount: Int,
    messages: List<TriageChatMessage>,
    isStreaming: Boolean,
    notificationsEnabled: Boolean,
    onDismiss: () -> Unit,
    onRequestWindowBriefing: () -> Unit,
    onSendPrompt: (String) -> Unit,
    onToggleNotifications: () -> Unit,
    onTestNotification: () -> Unit
) {
    // Skipping the partially expanded state makes the sheet open straight to full height instead
    // of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The draft is kept with plain remember, so it is cleared when the sheet leaves composition
    // and is not restored after a configuration change.
    var inputText by remember { mutableStateOf("") }

    // Swiping the sheet down or tapping the scrim only calls onDismiss. The sheet stays visible
    // until the caller stops composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = surfaceWhite
    ) {
        // imePadding lifts the whole column, including the input bar, above the soft keyboard. The
        // 12dp spacing sets the gap between the header, divider, chips, list and input bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Copilot avatar
                    Surface(
                        shape = CircleShape,
                        color = blueContainer,
                        border = BorderStroke(1.dp, blueBorder)
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.AutoAwesome,
                            contentDescription = null,
                            tint = bluePrimary,
                            modifier = Modifier
                                .padding(6.dp)
                                .size(15.dp)
                        )
                    }
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "CalmDuty Copilot",
                            color = inkPrimary,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
                        )
                        // With workspaceName "Ops" and trackedCount 5, this reads "Ops · Watching
                        // 5 alerts privately".
                        Text(
                            text = "${workspaceName} · Watching $trackedCount alerts privately",
                            color = inkSecondary,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This chip is not gated by isStreaming or notificationsEnabled, so a test
                    // notification can be requested at any time.
                    Surface(
                        modifier = Modifier.testTag("test_notification_chip"),
                        onClick = onTestNotification,
                        shape = RoundedCornerShape(999.dp),
                        color = canvasLight,
                        border = BorderStroke(1.dp, borderHairline)
                    ) {
                        Text(
                            text = "Test",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            color = inkSecondary,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // Tapping only calls onToggleNotifications. The icon and tint change only once
                    // the caller passes a new notificationsEnabled value back in.
                    IconButton(
                        onClick = onToggleNotifications,
                        modifier = Modifier
                            .size(38.dp)
                            .testTag("toggle_notifications_button")
                    ) {
                        Icon(
                            imageVector = if (notificationsEnabled) Icons.Rounded.NotificationsActive else Icons.Rounded.NotificationsNone,
                            contentDescription = "Toggle notifications",
                            tint = if (notificationsEnabled) bluePrimary else inkMuted
                        )
                    }
                }
            }

            HorizontalDivider(color = borderHairline)

            // Suggested quick prompts and actions row
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Taps are dropped while a reply streams, but the chip keeps the same colours, so
                // nothing shows that it is inactive.
                Surface(
                    modifier = Modifier.testTag("window_briefing_chip"),
                    onClick = { if (!isStreaming) onRequestWindowBriefing() },
                    shape = RoundedCornerShape(999.dp),
                    color = blueContainer,
                    border = BorderStroke(1.dp, blueBorder)
                ) {
                    Text(
                        text = "🌅 Window Briefing",
                        modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
                        color = bluePrimary,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                    )
                }
                // Each label is sent verbatim as the prompt. These chips bypass and leave
                // inputText untouched, unlike the input bar below.
                listOf(
                    "Summarize urgent fires",
                    "What's blocking revenue?",
                    "Draft team standup"
                ).forEach { prompt ->
                    Surface(
                        onClick = { if (!isStreaming) onSendPrompt(prompt) },
                        shape = RoundedCornerShape(999.dp),
                        color = canvasLight,
                        border = BorderStroke(1.dp, borderHairline)
                    ) {
                        Text(
                            text = prompt,
                            modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
                            color = inkPrimary,
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium)
                        )
                    }
                }
            }

            // Messages List
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 140.dp, max = 360.dp),
                contentPadding = PaddingValues(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying by id keeps each bubble's composition tied to its message as the list
                // grows. Ids must be unique within messages, because LazyColumn rejects duplicate
                // keys. The list is held between 140dp and 360dp tall and scrolls past that.
                items(
                    messages,
                    key = { it.id }
                ) { message ->
                    val isUser = message.isUser
                    // Only a role exactly equal to "user" is right-aligned in blue. Every other
                    // role value, whatever its case, is drawn as a copilot bubble on the left.
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = if (isUser) Alignment.CenterEnd else Alignment.CenterStart
                    ) {
                        // The 40dp inset on the side facing the other speaker keeps a bubble from
                        // spanning the full width, so the two sides stay visually apart.
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = if (isUser) blueContainer else canvasLight,
                            border = BorderStroke(1.dp, if (isUser) blueBorder else borderHairline),
                            modifier = Modifier.padding(
                                start = if (isUser) 40.dp else 0.dp,
                                end = if (isUser) 0.dp else 40.dp
                            )
                        ) {
                            // The text is reformatted on every recomposition of this item, since
                            // the result is not remembered.
                            val formatted = formatCopilotMarkdown(message.text)
                            Text(
                                text = formatted,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                color = if (isUser) bluePrimary else inkPrimary,
                                style = MaterialTheme.typography.bodySmall.copy(lineHeight = 17.sp)
                            )
                        }
                    }
                }
            }

            // Input bar
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // singleLine prevents newlines, and no keyboard action is wired up, so pressing
                // the IME action key does not send. Sending happens only through the button.
                OutlinedTextField(
                    value = inputText,
                    onValueChange = { inputText = it },
                    modifier = Modifier.weight(1f),
                    placeholder = {
                        Text(
                            text = "Ask across all $workspaceName channels...",
                            color = inkMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    },
                    textStyle = MaterialTheme.typography.bodySmall.copy(color = inkPrimary),
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = bluePrimary,
                        unfocusedBorderColor = borderHairline,
                        focusedContainerColor = canvasLight,
                        unfocusedContainerColor = canvasLight
                    )
                )
                // onClick repeats the enabled check, so a tap that lands while the state is
                // changing still cannot send a blank draft or send during streaming.
                IconButton(
                    onClick = {
                        if (inputText.isNotBlank() && !isStreaming) {
                            // The draft is sent untrimmed. isNotBlank rejects input that is only
                            // whitespace, but "  hi " is sent with its spaces.
                            onSendPrompt(inputText)
                            // Clearing after the callback empties the field once the prompt has
                            // been handed off.
                            inputText = ""
                        }
                    },
                    enabled = inputText.isNotBlank() && !isStreaming,
                    modifier = Modifier.size(44.dp)
                ) {
                    // While streaming, a spinner replaces the send icon. The button is also
                    // disabled then, so the spinner cannot be tapped.
                    if (isStreaming) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = bluePrimary
                        )
                    } else {
                        // The tint depends only on whether the draft is blank, because streaming
                        // is already handled by the branch above.
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.Send,
                            contentDescription = "Send",
                            tint = if (inputText.isNotBlank()) bluePrimary else inkMuted
                        )
                    }
                }
            }
            // Adds 2dp below the input bar, on top of the 20dp bottom padding.
            Spacer(modifier = Modifier.size(2.dp))
        }
    }
}

/**
 * Supports only two markdown features, star bullets and double-star bold. All other markup passes
 * through unchanged.
 */
fun formatCopilotMarkdown(raw: String): AnnotatedString {
    // (?m) lets ^ match at each line start. Leading whitespace, one star and at least one space
    // become a bullet, so "  * item" turns into "• item". "**bold**" at a line start is left alone
    // because a space must follow the first star. \s also matches newlines, so blank lines
    // directly before a bullet are absorbed into the replacement.
    val cleaned = raw.replace(
        Regex("""(?m)^\s*\*\s+"""),
        "• "
    )
    // The lazy .+? pairs each opening ** with the nearest closing **. The dot does not cross
    // newlines, so a bold run ends on its own line. An unpaired ** stays as literal text.
    val boldPattern = Regex("""\*\*(.+?)\*\*""")
    val builder = AnnotatedString.Builder()
    // last marks the end of the text already copied into the builder. It always equals the end of
    // the previous match, or 0 before the first one.
    var last = 0
    boldPattern.findAll(cleaned).forEach { match ->
        if (match.range.first > last) builder.append(cleaned.substring(last, match.range.first))
        // Pushing the style, appending only group 1 and then popping makes just the inner text
        // SemiBold. The ** markers themselves are dropped.
        builder.pushStyle(SpanStyle(fontWeight = FontWeight.SemiBold))
        builder.append(match.groupValues[1])
        builder.pop()
        // range.last is inclusive, so +1 moves past the closing stars. For "Hi **there** now", the
        // match covers 3..11: "Hi " is copied, "there" is bolded, and last becomes 12.
        last = match.range.last + 1
    }
    // Appends whatever follows the last match, here " now". Empty input has no matches and no
    // tail, so it yields an empty AnnotatedString.
    if (last < cleaned.length) builder.append(cleaned.substring(last))
    return builder.toAnnotatedString()
}
