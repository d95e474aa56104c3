/*
 * Renders the compact capsule badges for connectivity, inference mode, channel and incident
 * status. Every badge goes through EdgeOpsPill, which owns the shape, border, icon slot and
 * one-line text. The other functions only pick a string resource, a container, content and border
 * colour triple, and an icon. Those choices depend solely on the arguments, so nothing is
 * remembered between recompositions. Two composites build on the single badges: one lays two
 * badges out in a wrapping row, and another collapses two flags into one badge by priority.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.CloudQueue
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.PriorityHigh
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.data.IncidentSeverity
import com.example.data.IncidentStatus
import com.example.data.InferenceSourceType
import com.example.ui.theme.amberBorder
import com.example.ui.theme.amberContainer
import com.example.ui.theme.amberOnContainer
import com.example.ui.theme.blueBorder
import com.example.ui.theme.blueContainer
import com.example.ui.theme.blueOnContainer
import com.example.ui.theme.borderHairline
import com.example.ui.theme.emeraldBorder
import com.example.ui.theme.emeraldContainer
import com.example.ui.theme.emeraldOnContainer
import com.example.ui.theme.inkMuted
import com.example.ui.theme.inkSecondary
import com.example.ui.theme.jetBrainsMonoFontFamily
import com.example.ui.theme.surfaceSubtle
import com.example.ui.theme.tealAccent
import com.example.ui.theme.tealBorder
import com.example.ui.theme.tealContainer

/**
 * Shared rendering for every badge here. contentColor tints both the icon and the text, so the two
 * always match. The modifier goes to the outer Surface, so size or padding from callers applies
 * around the border, not inside it.
 */
@Composable
fun EdgeOpsPill(
    text: String,
    containerColor: Color,
    contentColor: Color,
    borderColor: Color,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    contentDescription: String? = null,
    monospace: Boolean = false
) {
    // RoundedCornerShape clamps a radius larger than the badge to half its height, so the ends
    // stay fully rounded whatever the text length.
    val shape = RoundedCornerShape(999.dp)
    Surface(
        modifier = modifier,
        shape = shape,
        color = containerColor,
        border = BorderStroke(1.dp, borderColor)
    ) {
        // The padding of 10 by 5 dp sits inside the 1 dp border. Vertical centring keeps the 14 dp
        // icon level with the smaller label text.
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With no icon, neither the icon nor its 5 dp spacer is laid out, so text-only pills
            // such as channel tags start right at the padding.
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = contentDescription,
                    tint = contentColor,
                    modifier = Modifier.size(14.dp)
                )
                Spacer(Modifier.width(5.dp))
            }
            Text(
                text = text,
                style = if (monospace) {
                    MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.Medium,
                        fontFamily = jetBrainsMonoFontFamily
                    )
                } else {
                    MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.SemiBold
                    )
                },
                color = contentColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Inference mode badge (Cloud / On-device).
 */
@Composable
fun InferenceModeBadge(
    isCloudInvestigation: Boolean,
    modifier: Modifier = Modifier
) {
    // True selects the blue styling with a cloud icon; false selects emerald with a shield icon
    // and the privacy-shield description.
    if (isCloudInvestigation) {
        EdgeOpsPill(
            text = stringResource(R.string.badge_cloud_investigation),
            containerColor = blueContainer,
            contentColor = blueOnContainer,
            borderColor = blueBorder,
            modifier = modifier,
            icon = Icons.Rounded.CloudQueue,
            contentDescription = stringResource(R.string.cd_cloud_investigation)
        )
    } else {
        EdgeOpsPill(
            text = stringResource(R.string.badge_on_device),
            containerColor = emeraldContainer,
            contentColor = emeraldOnContainer,
            borderColor = emeraldBorder,
            modifier = modifier,
            icon = Icons.Rounded.Shield,
            contentDescription = stringResource(R.string.cd_privacy_shield)
        )
    }
}

/**
 * Resolves badge styling directly from [InferenceSourceType].
 */
@Composable
fun InferenceSourcePill(
    source: InferenceSourceType,
    modifier: Modifier = Modifier
) {
    // Only source.isCloud is consulted, so source types that share the same isCloud value render
    // identically.
    InferenceModeBadge(
        isCloudInvestigation = source.isCloud,
        modifier = modifier
    )
}

/**
 * Works Offline / Offline Active. Online: teal; offline: amber.
 */
@Composable
fun WorksOfflinePill(
    isOnline: Boolean,
    modifier: Modifier = Modifier
) {
    // Only isOnline is read here. Online pairs with a cloud-done icon and offline with a cloud-off
    // icon, while the content description string is the same in both cases.
    val text = if (isOnline) {
        stringResource(R.string.badge_works_offline)
    } else {
        stringResource(R.string.badge_offline_active)
    }
    val container = if (isOnline) tealContainer else amberContainer
    val content = if (isOnline) tealAccent else amberOnContainer
    val border = if (isOnline) tealBorder else amberBorder
    val icon = if (isOnline) Icons.Outlined.CloudDone else Icons.Outlined.CloudOff
    EdgeOpsPill(
        text = text,
        containerColor = container,
        contentColor = content,
        borderColor = border,
        modifier = modifier,
        icon = icon,
        contentDescription = stringResource(R.string.cd_offline_status)
    )
}

/**
 * Single status pill for the top bar: offline first, then cloud, then on-device.
 */
@Composable
fun TopBarStatusPill(
    isOnline: Boolean,
    isCloudInvestigation: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Offline wins even when the cloud flag is set. For example, isOnline=false with
    // isCloudInvestigation=true still shows the amber cloud-off pill; the cloud flag only decides
    // between blue and emerald once online.
    if (!isOnline) {
        EdgeOpsPill(
            text = stringResource(R.string.badge_offline_active),
            containerColor = amberContainer,
            contentColor = amberOnContainer,
            borderColor = amberBorder,
            modifier = modifier,
            icon = Icons.Outlined.CloudOff,
            contentDescription = stringResource(R.string.cd_offline_status)
        )
    } else if (isCloudInvestigation) {
        EdgeOpsPill(
            text = stringResource(R.string.badge_cloud_investigation),
            containerColor = blueContainer,
            contentColor = blueOnContainer,
            borderColor = blueBorder,
            modifier = modifier,
            icon = Icons.Rounded.CloudQueue,
            contentDescription = stringResource(R.string.cd_cloud_investigation)
        )
    } else {
        // Uses the compact on-device string rather than the one InferenceModeBadge shows, while
        // keeping the same emerald colours and shield icon.
        EdgeOpsPill(
            text = stringResource(R.string.badge_on_device_compact),
            containerColor = emeraldContainer,
            contentColor = emeraldOnContainer,
            borderColor = emeraldBorder,
            modifier = modifier,
            icon = Icons.Rounded.Shield,
            contentDescription = stringResource(R.string.cd_privacy_shield)
        )
    }
}

/**
 * Paired badges for hybrid mode.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HybridStatusBannerRow(
    isCloudInvestigation: Boolean,
    isOnline: Boolean,
    modifier: Modifier = Modifier
) {
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The inner badges get no modifier, so each takes its natural width. The two flags are
        // independent, so any combination can appear, such as cloud together with offline.
        InferenceModeBadge(isCloudInvestigation = isCloudInvestigation)
        WorksOfflinePill(isOnline = isOnline)
    }
}

/**
 * Compact monospace tag for an incident channel.
 */
@Composable
fun ChannelTagPill(
    channel: String,
    modifier: Modifier = Modifier
) {
    // Neutral grey tones, monospace text and no icon. The channel string is shown unchanged and
    // ellipsised if it is too long.
    EdgeOpsPill(
        text = channel,
        containerColor = surfaceSubtle,
        contentColor = inkSecondary,
        borderColor = borderHairline,
        modifier = modifier,
        monospace = true
    )
}

/**
 * Incident status — semantic tones from EdgeOps palette.
 */
@Composable
fun IncidentStatusPill(
    status: IncidentStatus,
    severity: IncidentSeverity,
    modifier: Modifier = Modifier
) {
    // The when is used as an expression over IncidentStatus with no else, so a new status value
    // needs a branch here before this compiles. Its Quad result is destructured by position into
    // container, content, border and icon.
    val (container, content, border, icon) = when (status) {
        IncidentStatus.RESOLVED ->
            Quad(emeraldContainer, emeraldOnContainer, emeraldBorder, Icons.Rounded.CheckCircle)
        IncidentStatus.INVESTIGATED ->
            Quad(blueContainer, blueOnContainer, blueBorder, Icons.Rounded.AutoAwesome)
        IncidentStatus.HIDDEN_NOISE ->
            Quad(surfaceSubtle, inkMuted, borderHairline, Icons.Rounded.NotificationsOff)
        // Only NEEDS_ACTION reads severity. HIGH gets amber with a priority icon; any other
        // severity shares the blue of INVESTIGATED but uses an outlined shield icon.
        IncidentStatus.NEEDS_ACTION -> {
            if (severity == IncidentSeverity.HIGH) {
                Quad(amberContainer, amberOnContainer, amberBorder, Icons.Rounded.PriorityHigh)
            } else {
                Quad(blueContainer, blueOnContainer, blueBorder, Icons.Outlined.Shield)
            }
        }
    }

    // The label comes from status.displayName rather than a string resource. No contentDescription
    // is passed, so the icon has none and the text alone names the status.
    EdgeOpsPill(
        text = status.displayName,
        containerColor = container,
        contentColor = content,
        borderColor = border,
        modifier = modifier,
        icon = icon
    )
}

/**
 * The generated componentN functions let each status branch return its colours and icon together
 * for destructuring. Types are inferred per call, here three Colors and an ImageVector.
 */
private data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)
