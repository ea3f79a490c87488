/*
 * Defines one fixed dark Material 3 color scheme and wraps composable content in MaterialTheme
 * with it.
 */
package com.dradatro.sitebridge.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only these roles are set; all other roles keep darkColorScheme defaults, and the scheme is built
 * once at file load.
 */
private val SiteBridgeColors = darkColorScheme(
    primary = Color(0xFF2563EB),
    onPrimary = Color.White,
    secondary = Color(0xFF38BDF8),
    onSecondary = Color.White,
    tertiary = Color(0xFF22C55E),
    onTertiary = Color.White,
    background = Color(0xFF020617),
    onBackground = Color.White,
    surface = Color(0xFF0F172A),
    onSurface = Color.White,
)

@Composable
fun SiteBridgeTheme(content: @Composable () -> Unit) {
    // The same dark scheme applies whatever the system light or dark setting, since none is
    // checked.
    MaterialTheme(
        colorScheme = SiteBridgeColors,
        content = content,
    )
}
