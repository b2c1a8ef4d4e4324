// Stand-in for JediTerm (no registry serves it): its terminal size, taken from the served
// jeditermfx-core emulator.
package com.jediterm.core.util

typealias TermSize = com.techsenger.jeditermfx.core.util.TermSize
