/*
 * Holds a named palette of ten hex colours and derives further shades from them by linear
 * blending, alongside a contrast-ratio helper. Construction rejects any palette colour that is not
 * "#" followed by exactly six hex digits, so the derived shades always parse.
 */
package com.lorrotor.hopshell.desktop

data class AppTheme(
    val id: String,
    val bg: String, val s1: String, val s2: String, val line: String,
    val fg: String, val muted: String, val accent: String, val onAccent: String,
    val ok: String, val err: String, val light: Boolean = false,
) {
    init {
        // Short forms such as "#FFF" fail this check, and the require throws
        // IllegalArgumentException.
        require(listOf(bg, s1, s2, line, fg, muted, accent, onAccent, ok, err)
            .all { it.matches(Regex("#[0-9A-Fa-f]{6}")) })
    }

    /** s3 = mix(s2, fg, 5%). */
    val s3: String get() = mix(s2, fg, 0.05)
    /** dim = mix(muted, bg, 30%). */
    val dim: String get() = mix(muted, bg, 0.30)
    /** control = mix(muted, bg, 15%). */
    val control: String get() = mix(muted, bg, 0.15)
    /** warn: dark keeps #FBBF24, light uses a deeper tone. */
    val warn: String get() = if (light) "#9A6A1F" else "#FBBF24"

    companion object {
        fun rgb(hex: String): Int = hex.removePrefix("#").toInt(16)

        fun mix(a: String, b: String, t: Double): String {
            val A = rgb(a); val B = rgb(b)
            // Blends each channel separately and truncates. For example, mix("#000000", "#FFFFFF",
            // 0.5) gives 127.5, which becomes 127, so the result is "#7F7F7F".
            fun m(s: Int) = ((((A shr s) and 0xFF) * (1 - t)) + (((B shr s) and 0xFF) * t)).toInt().coerceIn(0, 255)
            return "#%02X%02X%02X".format(m(16), m(8), m(0))
        }

        /** WCAG contrast ratio between two colours. */
        fun contrast(a: String, b: String): Double {
            fun lum(hex: String): Double {
                val c = rgb(hex)
                fun lin(s: Int): Double { val x = ((c shr s) and 0xFF) / 255.0; return if (x <= 0.03928) x / 12.92 else Math.pow((x + 0.055) / 1.055, 2.4) }
                return 0.2126 * lin(16) + 0.7152 * lin(8) + 0.0722 * lin(0)
            }
            // The +0.05 keeps the ratio between 1 and 21, whatever the argument order. For
            // example, white on black gives 1.05 / 0.05 = 21.
            val la = lum(a); val lb = lum(b); val hi = maxOf(la, lb); val lo = minOf(la, lb); return (hi + 0.05) / (lo + 0.05)
        }
    }
}
