/*
 * Renders the sign-in screen shown while no user is signed in: the shield mark and app name, the
 * hero block from AuthHero.kt, and one Google sign-in button. The screen keeps
 * no state of its own. isOnline alone decides whether the offline notice shows and whether the
 * button accepts taps, and the sign-in flow itself belongs to the caller's onSignIn.
 * FeatureHighlightRow is the icon-and-text row the hero block lays out twice.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.automirrored.rounded.Login
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.components.TopBarStatusPill
import com.example.ui.theme.amberBorder
import com.example.ui.theme.amberContainer
import com.example.ui.theme.amberOnContainer
import com.example.ui.theme.bluePrimary
import com.example.ui.theme.borderHairline
import com.example.ui.theme.canvasLight
import com.example.ui.theme.emeraldBorder
import com.example.ui.theme.emeraldContainer
import com.example.ui.theme.emeraldPrimary
import com.example.ui.theme.inkPrimary
import com.example.ui.theme.inkSecondary
import com.example.ui.theme.surfaceWhite

@Composable
fun AuthScreen(
    isOnline: Boolean,
    onSignIn: () -> Unit
) {
    // Same frame as onboarding: the canvas fills the window, safeDrawingPadding keeps content
    // clear of system bars, and the column is capped at 520dp and centred on wide screens.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(canvasLight)
            .safeDrawingPadding(),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    authShieldIcon()
                    Text(
                        text = stringResource(R.string.app_name),
                        style = MaterialTheme.typography.titleLarge,
                        color = inkPrimary
                    )
                }
                TopBarStatusPill(isOnline = isOnline)
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceWhite),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                border = BorderStroke(1.dp, borderHairline)
            ) {
                // authHeroContent has a ColumnScope receiver, so it is invoked inside this
                // Column's content block. It brings its own 16dp padding.
                Column(modifier = Modifier.fillMaxWidth()) {
                    authHeroContent()
                }
            }

            // The notice replaces nothing: it only explains why the button below is disabled.
            if (!isOnline) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = amberContainer,
                    border = BorderStroke(1.dp, amberBorder)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.CloudOff,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = amberOnContainer
                        )
                        Text(
                            text = "You're offline \u2014 connect to sign in.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = amberOnContainer
                        )
                    }
                }
            }

            // Signing in needs the network, so the button is disabled while offline. The caller
            // leaves this screen by recomposing once the auth state reports a user.
            Button(
                onClick = onSignIn,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .testTag("auth_sign_in_button"),
                enabled = isOnline,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = bluePrimary,
                    contentColor = surfaceWhite
                )
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.Login,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = "Sign in with Google",
                    style = MaterialTheme.typography.labelLarge
                )
            }

            Text(
                text = "EdgeOps reads Slack alerts read-only and never posts without your approval.",
                style = MaterialTheme.typography.bodySmall,
                color = inkSecondary,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * One feature line of the hero block: a tinted icon chip beside a bold title and a secondary
 * subtitle. The icon is decorative, since the title names the feature.
 */
@Composable
fun FeatureHighlightRow(
    icon: ImageVector,
    title: String,
    subtitle: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = emeraldContainer,
            border = BorderStroke(1.dp, emeraldBorder)
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier
                    .padding(8.dp)
                    .size(18.dp),
                tint = emeraldPrimary
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                color = inkPrimary
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = inkSecondary
            )
        }
    }
}
