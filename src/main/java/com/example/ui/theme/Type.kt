/*
 * Typography for EdgeOpsTheme and the monospace family used for ids, manifests and code-like text.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

val jetBrainsMonoFontFamily = FontFamily(Font(R.font.jetbrains_mono))

val EdgeOpsTypography = Typography()
