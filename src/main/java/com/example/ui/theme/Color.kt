/*
 * Defines the app's fixed palette as ARGB constants, each with 0xFF alpha so every color is fully
 * opaque. Most hues come as a set of primary, container, border and on-container shades. Theme
 * maps many of them to Material roles, but not the teal or violet accents.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// --- Canvas & Neutrals ---
val canvasLight = Color(0xFFF8FAFC)
val surfaceWhite = Color(0xFFFFFFFF)
val surfaceSubtle = Color(0xFFF1F5F9)
/**
 * Used by the theme as both the outline color and surfaceContainerHighest.
 */
val borderHairline = Color(0xFFE2E8F0)
val borderMuted = Color(0xFFCBD5E1)
/**
 * The theme uses this as the text color on both background and surface.
 */
val inkPrimary = Color(0xFF0F172A)
val inkSecondary = Color(0xFF475569)
val inkMuted = Color(0xFF64748B)

// --- Emerald ---
val emeraldPrimary = Color(0xFF059669)
val emeraldBright = Color(0xFF10B981)
val emeraldContainer = Color(0xFFECFDF5)
val emeraldBorder = Color(0xFFA7F3D0)
val emeraldOnContainer = Color(0xFF065F46)

// --- Blue ---
val bluePrimary = Color(0xFF2563EB)
val blueSoft = Color(0xFF3B82F6)
val blueContainer = Color(0xFFEFF6FF)
val blueBorder = Color(0xFFBFDBFE)
val blueOnContainer = Color(0xFF1E40AF)

// --- Amber ---
val amberPrimary = Color(0xFFD97706)
val amberContainer = Color(0xFFFFFBEB)
val amberBorder = Color(0xFFFDE68A)
val amberOnContainer = Color(0xFF92400E)

// --- Rose ---
val rosePrimary = Color(0xFFDC2626)
val roseContainer = Color(0xFFFEF2F2)
val roseBorder = Color(0xFFFECACA)
val roseOnContainer = Color(0xFF991B1B)

// --- Additional accents ---
val tealAccent = Color(0xFF0F766E)
val tealContainer = Color(0xFFF0FDFA)
val tealBorder = Color(0xFF99F6E4)
val violetContainer = Color(0xFFF5F3FF)
val violetBorder = Color(0xFFDDD6FE)
val violetOnContainer = Color(0xFF5B21B6)
