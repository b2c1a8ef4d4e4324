// Stand-in for JediTerm (no registry serves it): the settings the panel paints with (font,
// colours, selection, link highlighting), and their defaults.
package com.jediterm.terminal.ui.settings

import com.jediterm.terminal.HyperlinkStyle
import com.techsenger.jeditermfx.core.TerminalColor
import com.techsenger.jeditermfx.core.TextStyle
import com.techsenger.jeditermfx.core.emulator.ColorPalette
import com.techsenger.jeditermfx.core.emulator.ColorPaletteImpl
import java.awt.Font

/**
 * Declares only these painting settings, whereas JediTerm's own SettingsProvider also covers
 * behaviour such as copy on select and scrollback size.
 */
interface SettingsProvider {
    fun getTerminalFont(): Font
    fun getTerminalFontSize(): Float
    fun getTerminalColorPalette(): ColorPalette
    fun getDefaultForeground(): TerminalColor
    fun getDefaultBackground(): TerminalColor
    val defaultStyle: TextStyle get() = TextStyle(getDefaultForeground(), getDefaultBackground())
    fun getSelectionColor(): TextStyle
    fun getHyperlinkHighlightingMode(): HyperlinkStyle.HighlightMode
}

open class DefaultSettingsProvider : SettingsProvider {
    override fun getTerminalFont() = Font(Font.MONOSPACED, Font.PLAIN, getTerminalFontSize().toInt())
    override fun getTerminalFontSize() = 14f
    override fun getTerminalColorPalette(): ColorPalette = ColorPaletteImpl.XTERM_PALETTE
    override fun getDefaultForeground(): TerminalColor = TerminalColor.BLACK
    override fun getDefaultBackground(): TerminalColor = TerminalColor.WHITE
    override fun getSelectionColor() = TextStyle(TerminalColor.WHITE, TerminalColor.rgb(82, 109, 165))
    override fun getHyperlinkHighlightingMode() = HyperlinkStyle.HighlightMode.HOVER
}
