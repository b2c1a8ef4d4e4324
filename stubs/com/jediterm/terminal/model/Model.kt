// Stand-in for JediTerm (no registry serves it): its emulator, text buffer and selection, taken from the
// served jeditermfx-core emulator.
package com.jediterm.terminal.model

typealias JediTerminal = com.techsenger.jeditermfx.core.model.JediTerminal
typealias StyleState = com.techsenger.jeditermfx.core.model.StyleState
typealias TerminalTextBuffer = com.techsenger.jeditermfx.core.model.TerminalTextBuffer
typealias TerminalSelection = com.techsenger.jeditermfx.core.model.TerminalSelection

/** The text a selection covers; the caller holds the buffer's lock. */
object SelectionUtil {
    fun getSelectionText(selection: TerminalSelection, buffer: TerminalTextBuffer): String =
        com.techsenger.jeditermfx.core.model.SelectionUtil.getSelectedText(selection, buffer)
}
