// Stand-in for JediTerm (no registry serves it): a link that also offers context-menu actions.
// The panel runs the navigate callback on a click and shows the group on a right click.
package com.jediterm.terminal.ui.hyperlinks

import com.jediterm.terminal.ui.TerminalAction
import com.techsenger.jeditermfx.core.model.hyperlinks.LinkInfo
import java.awt.event.MouseEvent

class LinkInfoEx(navigate: Runnable, val popupMenuGroupProvider: PopupMenuGroupProvider?) : LinkInfo(navigate) {
    fun interface PopupMenuGroupProvider {
        fun getPopupMenuGroup(event: MouseEvent): List<TerminalAction>
    }

    class Builder {
        private var navigate = Runnable {}
        private var popup: PopupMenuGroupProvider? = null

        fun setNavigateCallback(callback: Runnable) = apply { navigate = callback }
        fun setPopupMenuGroupProvider(provider: PopupMenuGroupProvider?) = apply { popup = provider }
        fun build(): LinkInfo = LinkInfoEx(navigate, popup)
    }
}
