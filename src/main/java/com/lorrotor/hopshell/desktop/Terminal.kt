package com.lorrotor.hopshell.desktop

import com.jediterm.terminal.HyperlinkStyle
import com.jediterm.terminal.ui.TerminalAction
import com.jediterm.terminal.ui.TerminalActionPresentation
import java.awt.Color
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPopupMenu
import javax.swing.KeyStroke

/** Terminal-side AWT helpers: the styled context menu and shared clipboard/action
 * wiring.
 */

internal fun awt(hex: String) = Color(AppTheme.rgb(hex))

/** Style any context menu with the live theme (matches the app, not JediTerm's
 * default grey popup). */
fun styleMenu(menu: JPopupMenu, theme: AppTheme) {
    menu.background = awt(theme.s1)
    menu.border = BorderFactory.createLineBorder(awt(theme.line))
    for (c in menu.components) {
        // Theme colours on every item, painted opaquely so the background shows.
        c.background = awt(theme.s1)
        c.foreground = awt(theme.fg)
        (c as? JComponent)?.isOpaque = true
    }
}

/**
 * A null owner means nothing is notified when another copy replaces this text.
 */
fun copyText(text: String) =
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)

/**
 * Actions carry no key bindings; the handler always returns true once run has finished.
 */
fun action(name: String, run: () -> Unit) =
    TerminalAction(TerminalActionPresentation(name, emptyList<KeyStroke>())) { run(); true }

/**
 * Links are highlighted only under the pointer.
 */
val hoverOnly = HyperlinkStyle.HighlightMode.HOVER
