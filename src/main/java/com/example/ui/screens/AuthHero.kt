/*
 * Holds two reusable Compose content values for an authentication screen: a centred privacy shield
 * icon, and a hero block that stacks an illustration, a headline, a description and two feature
 * rows. Both are plain values, so callers can pass them into any slot of the matching type. The
 * hero lambda has a ColumnScope receiver, so the caller must supply one, as a Column content block
 * does.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudQueue
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.emeraldPrimary
import com.example.ui.theme.inkPrimary
import com.example.ui.theme.inkSecondary

/**
 * Box centres the icon when the caller gives the slot more room than the 20 dp icon needs.
 */
val authShieldIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        // The content description comes from a string resource, so screen readers announce it in
        // the device language.
        Icon(
            imageVector = Icons.Rounded.Shield,
            contentDescription = stringResource(R.string.cd_privacy_shield),
            modifier = Modifier.size(20.dp),
            tint = emeraldPrimary
        )
    }
}

/**
 * The 16 dp padding belongs to this inner Column, so it adds to any padding the enclosing scope
 * already applies.
 */
val authHeroContent: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The image fills the width at a fixed 188 dp height. Crop scales it to cover that box and
        // trims the overflow, and the clip rounds the cropped corners to 16 dp.
        Image(
            painter = painterResource(R.drawable.img_edgeops_hero_1795260060244),
            contentDescription = stringResource(R.string.cd_hero_illustration),
            modifier = Modifier
                .fillMaxWidth()
                .height(188.dp)
                .clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Crop
        )
        
        // Spacing is 16 dp between image and headline, 8 dp between headline and body, 16 dp
        // before the feature rows and 10 dp between them.
        Spacer(modifier = Modifier.height(16.dp))
        
        // titleLarge with inkPrimary gives the headline the most emphasis, while the body below
        // uses bodyMedium with inkSecondary.
        Text(
            text = "Calm incident triage that protects customer privacy first",
            style = MaterialTheme.typography.titleLarge,
            color = inkPrimary
        )
        
        Spacer(modifier = Modifier.height(8.dp))
        
        Text(
            text = "On-device Gemini Nano filters alert noise and redacts emails & account IDs locally before Cloud Gemini ever investigates.",
            style = MaterialTheme.typography.bodyMedium,
            color = inkSecondary
        )
        
        Spacer(modifier = Modifier.height(16.dp))
        
        // FeatureHighlightRow gets an icon, a title and a subtitle for each row, with the lock row
        // placed first.
        FeatureHighlightRow(
            icon = Icons.Rounded.Lock,
            title = "Local Privacy Shield",
            subtitle = "Scrubs emails, phones, and IDs on-device before any cloud check."
        )
        
        Spacer(modifier = Modifier.height(10.dp))
        
        // The subtitle describes pulling alerts read-only, without posting.
        FeatureHighlightRow(
            icon = Icons.Rounded.CloudQueue,
            title = "Read-Only Slack Sync",
            subtitle = "Pulls live alerts from your Slack channels without ever posting automatically."
        )
    }
}
