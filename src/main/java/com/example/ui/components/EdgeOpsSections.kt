/*
 * The white hairline-bordered card and the title and caption texts that the connections and
 * incident detail screens build their sections from.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.borderHairline
import com.example.ui.theme.inkMuted
import com.example.ui.theme.inkPrimary
import com.example.ui.theme.surfaceWhite

/**
 * A flat, full-width white card with zero elevation, 18dp corners and a 1dp hairline border. Its
 * content runs inside a Column padded by 16dp, so callers can emit several children directly and
 * get a gap between each pair. The gap is 10dp unless they pass another spacing.
 */
@Composable
fun SectionCard(spacing: Dp = 10.dp, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, borderHairline)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(spacing)) {
            content()
        }
    }
}

/**
 * Heading inside a card: labelLarge made SemiBold, in the primary ink colour.
 */
@Composable
fun SectionTitle(text: String) {
    Text(text = text, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold), color = inkPrimary)
}

/**
 * Secondary line in bodySmall and muted ink. The screens use it for member counts, status lines
 * and empty-list messages.
 */
@Composable
fun Caption(text: String) {
    Text(text = text, style = MaterialTheme.typography.bodySmall, color = inkMuted)
}
