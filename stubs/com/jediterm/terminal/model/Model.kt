// Stand-in for JediTerm (no registry serves it): its emulator and text buffer, taken from the
// served jeditermfx-core emulator.
package com.jediterm.terminal.model

typealias JediTerminal = com.techsenger.jeditermfx.core.model.JediTerminal
typealias StyleState = com.techsenger.jeditermfx.core.model.StyleState
typealias TerminalTextBuffer = com.techsenger.jeditermfx.core.model.TerminalTextBuffer
