/*
 * Defines the app's fixed palette as ARGB constants, each with 0xFF alpha so every color is fully
 * opaque. Most hues come as a set of primary, container, border and on-container shades. Theme
 * maps many of them to Material roles, but not the teal or violet accents.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// --- Canvas & Neutrals ---
val CanvasLight = Color(0xFFF8FAFC)
val SurfaceWhite = Color(0xFFFFFFFF)
val SurfaceSubtle = Color(0xFFF1F5F9)
/**
 * Used by the theme as both the outline color and surfaceContainerHighest.
 */
val BorderHairline = Color(0xFFE2E8F0)
val BorderMuted = Color(0xFFCBD5E1)
/**
 * The theme uses this as the text color on both background and surface.
 */
val InkPrimary = Color(0xFF0F172A)
val InkSecondary = Color(0xFF475569)
val InkMuted = Color(0xFF64748B)

// --- Emerald ---
val EmeraldPrimary = Color(0xFF059669)
val EmeraldBright = Color(0xFF10B981)
val EmeraldContainer = Color(0xFFECFDF5)
val EmeraldBorder = Color(0xFFA7F3D0)
val EmeraldOnContainer = Color(0xFF065F46)

// --- Blue ---
val BluePrimary = Color(0xFF2563EB)
val BlueSoft = Color(0xFF3B82F6)
val BlueContainer = Color(0xFFEFF6FF)
val BlueBorder = Color(0xFFBFDBFE)
val BlueOnContainer = Color(0xFF1E40AF)

// --- Amber ---
val AmberPrimary = Color(0xFFD97706)
val AmberContainer = Color(0xFFFFFBEB)
val AmberBorder = Color(0xFFFDE68A)
val AmberOnContainer = Color(0xFF92400E)

// --- Rose ---
val RosePrimary = Color(0xFFDC2626)
val RoseContainer = Color(0xFFFEF2F2)
val RoseBorder = Color(0xFFFECACA)
val RoseOnContainer = Color(0xFF991B1B)

// --- Additional accents ---
val TealAccent = Color(0xFF0F766E)
val TealContainer = Color(0xFFF0FDFA)
val TealBorder = Color(0xFF99F6E4)
val VioletContainer = Color(0xFFF5F3FF)
val VioletBorder = Color(0xFFDDD6FE)
val VioletOnContainer = Color(0xFF5B21B6)
