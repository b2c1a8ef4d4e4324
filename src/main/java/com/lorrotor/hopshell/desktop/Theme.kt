/*
 * Connects the app theme to Compose. LocalAppTheme holds the current AppTheme, falling back to the
 * default theme, and hex turns its colour strings into opaque Compose colours. Ink, Dim and
 * WaitingColor read from LocalAppTheme. AppThemeRoot provides the chosen theme and maps it onto a
 * Material colour scheme. The small text composables below draw with those colours, so they follow
 * the chosen theme only when they sit inside AppThemeRoot.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The app theme in effect. */
val LocalAppTheme: ProvidableCompositionLocal<AppTheme> = staticCompositionLocalOf { AppThemes.byId(AppThemes.DEFAULT) }

/** A theme colour, `#RRGGBB`, as a Compose colour. */
fun hex(s: String): Color = Color(0xFF000000.toInt() or AppTheme.rgb(s))

/** Text colour. */
val Ink: Color @Composable get() = hex(LocalAppTheme.current.fg)

/** Secondary text colour. */
val Dim: Color @Composable get() = hex(LocalAppTheme.current.muted)

/** What marks an agent waiting for you. */
val WaitingColor: Color @Composable get() = hex(LocalAppTheme.current.warn)

/** The theme root: Material colours and type from the app theme and font. */
@Composable
fun AppThemeRoot(prefs: Prefs, content: @Composable () -> Unit) {
    val t = prefs.theme
    // Starts from Material's light or dark defaults, so any role not set here keeps the default;
    // the theme's s1, s2 and s3 fill the surface and container levels.
    val scheme = (if (t.light) lightColorScheme() else darkColorScheme()).copy(
        primary = hex(t.accent), onPrimary = hex(t.onAccent), background = hex(t.bg), onBackground = hex(t.fg),
        surface = hex(t.s1), onSurface = hex(t.fg), surfaceVariant = hex(t.s2), onSurfaceVariant = hex(t.muted),
        surfaceContainer = hex(t.s2), surfaceContainerLow = hex(t.s1), surfaceContainerHigh = hex(t.s3),
        outline = hex(t.line), outlineVariant = hex(t.line), error = hex(t.err),
    )
    // LocalAppTheme is a static local, so providing a different theme recomposes everything inside
    // this provider.
    CompositionLocalProvider(LocalAppTheme provides t) {
        // Typography comes from the font family chosen in prefs.
        MaterialTheme(colorScheme = scheme, typography = Fonts.typography(prefs.appFont.family), content = content)
    }
}

/**
 * Plain secondary text; color defaults to Dim.
 */
@Composable
fun Body(text: String, color: Color = Dim) {
    Text(text, color = color, fontSize = 13.sp, modifier = Modifier.padding(vertical = 2.dp))
}

@Composable
fun SectionTitle(text: String) {
    Text(text, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 14.dp, bottom = 4.dp))
}

/**
 * Drawn in the Material primary colour, which AppThemeRoot sets to the theme's accent.
 */
@Composable
fun Link(text: String, onClick: () -> Unit) {
    Text(text, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onClick).padding(vertical = 2.dp))
}

/** The "Pro" mark on what needs Binkline Pro; [solid] fills it with the accent. */
@Composable
fun ProTag(solid: Boolean = false) {
    // When solid, the accent fills the tag behind onPrimary text; otherwise the text is
    // accent-coloured on a 15% alpha accent background.
    val accent = MaterialTheme.colorScheme.primary
    Text(
        "Pro", fontSize = 10.sp, fontWeight = FontWeight.Bold,
        color = if (solid) MaterialTheme.colorScheme.onPrimary else accent,
        modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(if (solid) accent else accent.copy(alpha = 0.15f))
            .padding(horizontal = 5.dp, vertical = 1.dp),
    )
}

@Composable
fun ReviewLabel() {
    Text("Review with AI")
    // The Pro tag is shown only while ProGate.locked() returns true.
    if (ProGate.locked()) { Text(" "); ProTag() }
}

@Composable
fun CopyLabel() = Text("Copy")

@Composable
fun CloseLabel() = Text("Close")

@Composable
fun RefreshLabel() = Text("Refresh")

/** The Ask button's content: a mark, spaced by [iconModifier], then "Ask". */
@Composable
fun askLabel(iconModifier: Modifier) { Text("✦", iconModifier); Text("Ask") }

/** The Report button's content, like [askLabel]. */
@Composable
fun reportLabel(iconModifier: Modifier) { Text("⚑", iconModifier); Text("Report") }
