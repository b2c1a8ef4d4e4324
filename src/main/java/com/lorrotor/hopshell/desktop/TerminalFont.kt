package com.lorrotor.hopshell.desktop

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Font as ComposeFont
import java.awt.Font
import java.awt.GraphicsEnvironment

/** Terminal font choices. [label] is the font's name; [file] names the bundled font
 *  (loaded through [Fonts]), or null for the system monospace font. */
enum class TerminalFont(val label: String, val file: String?) {
    SYSTEM("System Mono", null),
    GEIST_MONO("Geist Mono", "geistmono_regular"),
    JETBRAINS("JetBrains Mono", "jetbrainsmono_regular"),
    FIRA("Fira Code", "firacode_regular"),
    IBM_PLEX("IBM Plex Mono", "ibmplexmono_regular"),
    SOURCE_CODE("Source Code Pro", "sourcecodepro_regular"),
    ROBOTO("Roboto Mono", "robotomono_regular"),
    INCONSOLATA("Inconsolata", "inconsolata_regular"),
    ;

    /** AWT font for the terminal renderer. The bundled font is used, and registered with
     *  the local graphics environment, only when it loads and is fixed-width; otherwise
     *  this falls back to Menlo. */
    val awt: Font by lazy {
        // SYSTEM has no bundled file and always uses Menlo at size 1.
        val f = file ?: return@lazy Font("Menlo", Font.PLAIN, 1)
        // A font that fails to load yields null here and falls back to Menlo.
        val loaded = runCatching { Font.createFont(Font.TRUETYPE_FONT, Fonts.bytes(f).inputStream()) }
        // Only a font that loads and is fixed-width is registered; a proportional one is rejected.
        loaded.getOrNull()?.takeIf { Fonts.fixedWidth(it) }
            ?.also { GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(it) }
            ?: Font("Menlo", Font.PLAIN, 1)
    }

    /** Compose font family for the bundled font, or the platform monospace family. */
    val family: FontFamily by lazy {
        // The bytes are read on first access. The name is prefixed, for example
        // "hopshell-firacode_regular".
        file?.let { FontFamily(ComposeFont("hopshell-$it", Fonts.bytes(it))) } ?: FontFamily.Monospace
    }
}
