/*
 * Builds one fixed light Material 3 color scheme from named brand colors and applies it to any
 * composable content wrapped in DrabeRenTheme.
 */
package br.com.draberen.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Forest = Color(0xFF0E4A43)
val ForestDark = Color(0xFF092E2A)
val Gold = Color(0xFFE5B95C)
val Cream = Color(0xFFF5F7F4)
val Ink = Color(0xFF17211F)
val Muted = Color(0xFF66716E)
val Positive = Color(0xFF177A55)

/**
 * Roles not named here keep the lightColorScheme defaults.
 */
private val Colors = lightColorScheme(
    primary = Forest,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD1E8E2),
    onPrimaryContainer = ForestDark,
    secondary = Gold,
    onSecondary = ForestDark,
    background = Cream,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    error = Color(0xFFBA1A1A),
)

@Composable
fun DrabeRenTheme(content: @Composable () -> Unit) {
    // The same light scheme is applied whatever the system dark-mode setting.
    MaterialTheme(colorScheme = Colors, content = content)
}
