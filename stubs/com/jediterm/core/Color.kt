// Stand-in for JediTerm (no registry serves it): its colour type, taken from the served
// jeditermfx-core emulator.
package com.jediterm.core

typealias Color = com.techsenger.jeditermfx.core.Color
