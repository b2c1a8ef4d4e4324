// Stand-in for JediTerm (no registry serves it): its model types, taken from the served
// jeditermfx-core emulator, plus the hyperlink highlight modes the settings name.
package com.jediterm.terminal

typealias TerminalMode = com.techsenger.jeditermfx.core.TerminalMode
typealias TextStyle = com.techsenger.jeditermfx.core.TextStyle
typealias TerminalColor = com.techsenger.jeditermfx.core.TerminalColor
typealias CursorShape = com.techsenger.jeditermfx.core.CursorShape
typealias ProcessTtyConnector = com.techsenger.jeditermfx.core.ProcessTtyConnector

/** Holds only the highlight modes; the emulator's own hyperlink style marks the linked cells. */
object HyperlinkStyle {
    enum class HighlightMode { ALWAYS, NEVER, HOVER }
}
