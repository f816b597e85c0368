/*
 * Wraps composable content in MaterialTheme with one fixed dark color scheme and default
 * typography, so UI inside RalvimexStoreTheme reads these colors through
 * MaterialTheme.colorScheme.
 */
package net.ralvimex.store.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These public values also feed the scheme below, so editing one changes both direct uses and the
 * matching scheme role.
 */
val RalvimexGreen      = Color(0xFF00FF00)
val RalvimexDarkGreen  = Color(0xFF00CC00)
val RalvimexBg         = Color(0xFF0A0A0A)
val RalvimexSurface    = Color(0xFF1A1A1A)
val RalvimexSurfaceVariant = Color(0xFF252525)
val RalvimexCard       = Color(0xFF1E1E1E)
val RalvimexError      = Color(0xFFFF4444)
val RalvimexBlue       = Color(0xFF4FC3F7)

/**
 * Roles not listed keep darkColorScheme defaults; each on* entry is the content color drawn over
 * its paired role.
 */
private val DarkColorScheme = darkColorScheme(
    primary              = RalvimexGreen,
    onPrimary            = Color.Black,
    primaryContainer     = Color(0xFF003300),
    onPrimaryContainer   = RalvimexGreen,
    secondary            = RalvimexBlue,
    onSecondary          = Color.Black,
    background           = RalvimexBg,
    onBackground         = Color.White,
    surface              = RalvimexSurface,
    onSurface            = Color.White,
    surfaceVariant       = RalvimexSurfaceVariant,
    onSurfaceVariant     = Color(0xFFB0B0B0),
    error                = RalvimexError,
    onError              = Color.White,
    outline              = Color(0xFF404040)
)

@Composable
fun RalvimexStoreTheme(content: @Composable () -> Unit) {
    // The scheme is always dark, whatever the system setting.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography(),
        content = content
    )
}
