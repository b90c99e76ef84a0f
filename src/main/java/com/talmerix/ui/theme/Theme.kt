/*
 * Defines the app's light and dark colour schemes and a wrapper that picks one of them from a
 * boolean. The wrapper also makes onSurface the default colour for content. ThemeMode holds the
 * three user choices; turning System into that boolean happens where the caller computes
 * darkTheme.
 */
package com.talmerix.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/** The theme choice stored in AppState.themeMode by its name. */
enum class ThemeMode { System, Light, Dark }

/**
 * Only these six roles are set. Every other role keeps the Material 3 light default.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF3D8BFF),
    secondary = Color(0xFF7C6CFF),
    background = Color(0xFFF6F8FE),
    surface = Color(0xFFF6F8FE),
    onSurface = Color(0xFF141927),
    onSurfaceVariant = Color(0xFF4A5266),
)

/**
 * The dark surface is a little lighter than the background, so cards stand apart from the page.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF7FB2FF),
    secondary = Color(0xFFA99EFF),
    background = Color(0xFF0B1026),
    surface = Color(0xFF141927),
    onSurface = Color(0xFFEEF1FA),
    onSurfaceVariant = Color(0xFFB4BCCF),
)

@Composable
fun TalmeRixTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // The scheme is chosen on each composition, so flipping darkTheme recolours everything below
    // it.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors) {
        // Text and icons without their own colour follow the theme.
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface, content = content)
    }
}
