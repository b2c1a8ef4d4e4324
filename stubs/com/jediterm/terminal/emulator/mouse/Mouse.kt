// Stand-in for JediTerm (no registry serves it): its mouse reporting modes, taken from the
// served jeditermfx-core emulator.
package com.jediterm.terminal.emulator.mouse

typealias MouseMode = com.techsenger.jeditermfx.core.emulator.mouse.MouseMode
typealias MouseFormat = com.techsenger.jeditermfx.core.emulator.mouse.MouseFormat
