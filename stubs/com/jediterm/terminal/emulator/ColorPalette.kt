// Stand-in for JediTerm (no registry serves it): its 16-colour palette, taken from the served
// jeditermfx-core emulator.
package com.jediterm.terminal.emulator

typealias ColorPalette = com.techsenger.jeditermfx.core.emulator.ColorPalette
