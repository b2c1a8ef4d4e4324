package com.lorrotor.hopshell.desktop

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/**
 * Bundled font families, built from font bytes loaded through [Fonts].
 *
 * - [GEIST]     - Geist (Regular/Medium/SemiBold)
 * - [CLEAN]     - Inter
 * - [SYSTEM]    - Roboto
 * - [CONDENSED] - IBM Plex Sans
 * - [SERIF]     - Source Serif 4
 * - [MONO]      - JetBrains Mono
 */
enum class AppFont(
    val label: String,
    vararg val files: Pair<String, FontWeight>
) {
    /**
     * Only GEIST carries more than one weight; the others each supply a Normal file only.
     */
    GEIST("Geist", "geist_regular" to FontWeight.Normal, "geist_medium" to FontWeight.Medium, "geist_semibold" to FontWeight.SemiBold),
    CLEAN("Inter", "inter_regular" to FontWeight.Normal),
    SYSTEM("Roboto", "roboto_regular" to FontWeight.Normal),
    CONDENSED("IBM Plex Sans", "ibmplexsans_regular" to FontWeight.Normal),
    SERIF("Source Serif 4", "sourceserif4_regular" to FontWeight.Normal),
    MONO("JetBrains Mono", "jetbrainsmono_regular" to FontWeight.Normal),
    ;

    val family: FontFamily by lazy {
        // Each font's identity is "hopshell-" plus its file name, so the identities stay distinct.
        // Bytes load on first access to a family.
        FontFamily(files.map { (f, w) -> Font("hopshell-$f", Fonts.bytes(f), w) })
    }
}
