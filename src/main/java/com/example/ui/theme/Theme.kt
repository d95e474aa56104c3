/*
 * Wraps content in MaterialTheme with a fixed light color scheme, a shape scale and a typography
 * set, so composables under EdgeOpsTheme read these values through MaterialTheme. The color scheme
 * maps palette constants to Material roles, including the surfaceContainer levels. Corner radii
 * grow from 6 dp at extraSmall to 28 dp at extraLarge.
 */
package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Fixed light color scheme; dynamic colors are not used.
private val EdgeOpsLightColorScheme = lightColorScheme(
    primary = bluePrimary,           // Main interactive blue #2563EB
    onPrimary = surfaceWhite,
    primaryContainer = blueContainer,
    onPrimaryContainer = blueOnContainer,
    secondary = emeraldPrimary,      // Emerald #059669
    onSecondary = surfaceWhite,
    secondaryContainer = emeraldContainer,
    onSecondaryContainer = emeraldOnContainer,
    tertiary = amberPrimary,         // Amber #D97706
    onTertiary = surfaceWhite,
    tertiaryContainer = amberContainer,
    onTertiaryContainer = amberOnContainer,
    background = canvasLight,        // Canvas #F8FAFC
    onBackground = inkPrimary,
    surface = surfaceWhite,          // Card Surface #FFFFFF
    onSurface = inkPrimary,
    surfaceVariant = surfaceSubtle,  // Subtler background #F1F5F9
    onSurfaceVariant = inkSecondary,
    error = rosePrimary,             // Error Rose #DC2626
    onError = surfaceWhite,
    errorContainer = roseContainer,
    onErrorContainer = roseOnContainer,
    outline = borderHairline,        // Hairline #E2E8F0
    outlineVariant = borderMuted,    // Variant Muted #CBD5E1
    surfaceContainerHighest = borderHairline,
    surfaceContainerHigh = surfaceSubtle,
    surfaceContainer = surfaceWhite,
    surfaceContainerLow = canvasLight,
    surfaceContainerLowest = surfaceWhite
)

/**
 * Corner shapes from extra small to extra large.
 */
val EdgeOpsShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

/**
 * There is no dark-mode parameter or system check, so the same light scheme applies when the
 * device is in dark mode.
 */
@Composable
fun EdgeOpsTheme(
    content: @Composable () -> Unit
) {
    // Roles left unset in lightColorScheme keep the Material 3 light defaults. The
    // surfaceContainer roles are set explicitly, so tonal surfaces use the palette's neutrals.
    MaterialTheme(
        colorScheme = EdgeOpsLightColorScheme,
        shapes = EdgeOpsShapes,
        typography = EdgeOpsTypography,
        content = content
    )
}
