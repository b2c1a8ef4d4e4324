package com.lorrotor.hopshell.desktop

import com.jediterm.terminal.HyperlinkStyle
import com.jediterm.terminal.TerminalColor
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.emulator.ColorPalette
import com.jediterm.terminal.ui.settings.DefaultSettingsProvider
import java.awt.Font

class TerminalSettings : DefaultSettingsProvider() {
    /**
     * A getter, not a copy: each JediTerm query reads the latest Prefs assigned to current, so
     * changes apply without a new provider.
     */
    private val prefs get() = current

    override fun getTerminalFont(): Font = prefs.terminalFont.awt.deriveFont(Font.PLAIN, prefs.size.toFloat())
    override fun getTerminalFontSize(): Float = prefs.size.toFloat()
    override fun getTerminalColorPalette(): ColorPalette = palette(prefs.terminal)

    private fun rgb(hex: String): TerminalColor {
        val c = AppTheme.rgb(hex)
        // Unpacks 0xRRGGBB, e.g. #4ade80 gives red 74, green 222, blue 128.
        return TerminalColor.rgb((c shr 16) and 0xFF, (c shr 8) and 0xFF, c and 0xFF)
    }

    override fun getDefaultForeground(): TerminalColor = rgb(prefs.terminal.fg)
    override fun getDefaultBackground(): TerminalColor = rgb(prefs.terminal.bg)

    // The selection keeps the preset's foreground on a blend of the background
    // and the cursor colour.
    override fun getSelectionColor(): TextStyle =
        TextStyle(rgb(prefs.terminal.fg), rgb(AppTheme.mix(prefs.terminal.bg, prefs.terminal.cursor, 0.35)))

    override fun getHyperlinkHighlightingMode(): HyperlinkStyle.HighlightMode = hoverOnly

    companion object {
        /** Live preferences read by these JediTerm settings. */
        @Volatile var current: Prefs = Prefs()

        /** Maps the [Prefs] cursor style and blink to a JediTerm cursor shape. */
        fun cursorShape(p: Prefs = current): com.jediterm.terminal.CursorShape = when (p.cursor) {
            // Cursor 1 is underline, 2 is bar, any other value falls to block.
            1 -> if (p.blink) com.jediterm.terminal.CursorShape.BLINK_UNDERLINE else com.jediterm.terminal.CursorShape.STEADY_UNDERLINE
            2 -> if (p.blink) com.jediterm.terminal.CursorShape.BLINK_VERTICAL_BAR else com.jediterm.terminal.CursorShape.STEADY_VERTICAL_BAR
            else -> if (p.blink) com.jediterm.terminal.CursorShape.BLINK_BLOCK else com.jediterm.terminal.CursorShape.STEADY_BLOCK
        }

        // Cached per preset id so the palette instance is stable across reads.
        private val palettes = mutableMapOf<String, ColorPalette>()

        private fun core(hex: String): com.jediterm.core.Color {
            val c = AppTheme.rgb(hex)
            return com.jediterm.core.Color((c shr 16) and 0xFF, (c shr 8) and 0xFF, c and 0xFF)
        }

        /** The preset's ANSI colours as a JediTerm ColorPalette. */
        fun palette(t: TerminalPreset): ColorPalette = synchronized(palettes) {
            // Keyed by id alone: the first palette built for an id is returned for every later
            // call.
            palettes.getOrPut(t.id) {
                val ansi = t.ansi.map { core(it) }
                object : ColorPalette() {
                    /**
                     * Foreground and background share one list, so index 1 gives the same colour
                     * for text and cell fill.
                     */
                    override fun getForegroundByColorIndex(i: Int) = ansi[i]
                    override fun getBackgroundByColorIndex(i: Int) = ansi[i]
                }
            }
        }
    }
}
