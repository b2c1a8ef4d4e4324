/*
 * Loads bundled TrueType fonts and their licence texts from classpath resources, tests whether an
 * AWT font has one width for printable ASCII, and builds a Material 3 Typography in a single
 * family. bytes() reads a font file and throws when it is absent, and symbols goes through it only
 * on first access.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream

/** Bundled fonts, their licence texts and a typography helper. */
object Fonts {
    /**
     * Each pair is a display name and the id that licence() expects, e.g. "Inter" to "inter" reads
     * /font-licenses/inter-OFL.txt.
     */
    val licences = listOf(
        "Fira Code" to "firacode",
        "Geist" to "geist",
        "Geist Mono" to "geistmono",
        "IBM Plex Mono" to "ibmplexmono",
        "IBM Plex Sans" to "ibmplexsans",
        "Inconsolata" to "inconsolata",
        "Inter" to "inter",
        "JetBrains Mono" to "jetbrainsmono",
        "Noto Sans Symbols 2" to "notosanssymbols2",
        "Roboto" to "roboto",
        "Roboto Mono" to "robotomono",
        "Source Code Pro" to "sourcecodepro",
        "Source Serif 4" to "sourceserif4",
    )

    fun bytes(file: String): ByteArray =
        Fonts::class.java.getResourceAsStream("/fonts/$file.ttf")?.use { it.readBytes() }
            ?: error("missing font $file")

    /** Bundled symbols font, loaded on first use. */
    val symbols: Font by lazy { Font.createFont(Font.TRUETYPE_FONT, ByteArrayInputStream(bytes("notosanssymbols2_regular"))) }

    /** True when this font draws every printable ASCII glyph at one advance width. */
    fun fixedWidth(font: Font): Boolean {
        // A 1×1 off-screen image supplies a graphics context for font metrics without needing a
        // window.
        val m = BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()
        val fm = m.getFontMetrics(font.deriveFont(32f))
        val w = fm.charWidth('M')
        // A zero or negative width for 'M' counts as not fixed width.
        if (w <= 0) return false
        // Codes 32 to 126 run from space to tilde, 95 characters, and the first differing width
        // returns false.
        return (32..126).all { fm.charWidth(it.toChar()) == w }
    }

    /** OFL text for a bundled font, or empty when none is shipped. */
    fun licence(id: String): String =
        Fonts::class.java.getResourceAsStream("/font-licenses/$id-OFL.txt")
            ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""

    fun typography(family: FontFamily): Typography {
        val default = Typography()
        // Copies one default style, changing only its font family so size, weight and spacing
        // stay.
        fun s(ts: TextStyle) = ts.copy(fontFamily = family)
        return Typography(
            displayLarge = s(default.displayLarge), displayMedium = s(default.displayMedium),
            displaySmall = s(default.displaySmall), headlineLarge = s(default.headlineLarge),
            headlineMedium = s(default.headlineMedium), headlineSmall = s(default.headlineSmall),
            titleLarge = s(default.titleLarge), titleMedium = s(default.titleMedium),
            titleSmall = s(default.titleSmall), bodyLarge = s(default.bodyLarge),
            bodyMedium = s(default.bodyMedium), bodySmall = s(default.bodySmall),
            labelLarge = s(default.labelLarge), labelMedium = s(default.labelMedium),
            labelSmall = s(default.labelSmall),
        )
    }
}
