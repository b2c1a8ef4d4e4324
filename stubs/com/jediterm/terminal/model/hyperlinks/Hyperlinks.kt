// Stand-in for JediTerm (no registry serves it): its link filter types, taken from the served
// jeditermfx-core emulator, which runs the filters over each line it writes.
package com.jediterm.terminal.model.hyperlinks

typealias HyperlinkFilter = com.techsenger.jeditermfx.core.model.hyperlinks.HyperlinkFilter
typealias LinkResult = com.techsenger.jeditermfx.core.model.hyperlinks.LinkResult
typealias LinkResultItem = com.techsenger.jeditermfx.core.model.hyperlinks.LinkResultItem
