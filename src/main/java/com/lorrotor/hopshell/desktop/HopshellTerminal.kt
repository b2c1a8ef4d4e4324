package com.lorrotor.hopshell.desktop

import com.jediterm.terminal.TerminalMode
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.emulator.mouse.MouseFormat
import com.jediterm.terminal.emulator.mouse.MouseMode
import com.jediterm.terminal.model.JediTerminal
import com.jediterm.terminal.model.StyleState
import com.jediterm.terminal.model.TerminalTextBuffer
import com.jediterm.terminal.ui.JediTermWidget
import com.jediterm.terminal.ui.TerminalAction
import com.jediterm.terminal.ui.TerminalActionProvider
import com.jediterm.terminal.ui.TerminalPanel
import com.jediterm.terminal.ui.settings.SettingsProvider
import java.awt.Component
import java.awt.Font
import java.awt.Point
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.event.InputMethodEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.text.AttributedCharacterIterator
import java.util.EnumSet
import javax.swing.JPopupMenu
import javax.swing.JScrollBar
import javax.swing.SwingUtilities

/** JediTerm widget for one session, optionally running inside tmux. */
class HopshellTerminal(
    settings: TerminalSettings,
    private val tmux: Boolean,
    private val onBell: () -> Unit = {},
    private val extra: () -> List<TerminalAction>,
) : JediTermWidget(settings) {
    init {
        if (tmux) bar.setUI(ThinScrollBarUI(TerminalSettings.current.terminal, 0))
        background = awt(TerminalSettings.current.terminal.bg)
        panel.setDefaultCursorShape(TerminalSettings.cursorShape())
        addHyperlinkFilter(UrlFilter)
        addHyperlinkFilter(PathFilter)
    }

    override fun createScrollBar(): JScrollBar =
        JScrollBar().also {
            it.setUI(ThinScrollBarUI(TerminalSettings.current.terminal))
            bar = it
        }

    override fun createTerminalPanel(settings: SettingsProvider, style: StyleState, buffer: TerminalTextBuffer): TerminalPanel =
        HopshellPanel(settings, buffer, style).also { panel = it }

    /** Re-applies the current terminal settings to the scrollbar, background and panel. */
    fun restyle() {
        val t = TerminalSettings.current.terminal
        bar.setUI(if (tmux) ThinScrollBarUI(t, 0) else ThinScrollBarUI(t))
        background = awt(t.bg)
        panel.restyle()
    }

    // Set by `createScrollBar` and `createTerminalPanel` during superclass construction; the init
    // block already relies on both being set.
    lateinit var bar: JScrollBar
    lateinit var panel: HopshellPanel

    /** The path under the given point, with sentinels stripped, or null when
     *  there is none. */
    fun pathAt(p: Point): String? {
        val (col, row) = panel.cellAt(p) ?: return null
        val b = terminalTextBuffer
        b.lock()
        val text = try {
            val top = -b.historyLinesCount
            // Valid rows run from -historyLinesCount to height-1; negative rows are scrollback.
            if (row >= b.height || top > row) return null
            b.getLine(row).text
        } finally {
            b.unlock()
        }
        return PanelParse.pathAt(text, col)?.replace("\ue000", "")
    }

    /** The cursor's row split at the cursor, plus wrap state, taken under the
     *  buffer lock as one snapshot. Sentinels are stripped. */
    data class CursorRow(
        val before: String,
        val after: String,
        /** the cursor's row wraps into the next display row */
        val wrapsOn: Boolean,
        /** the row above wraps into this one */
        val wrappedInto: Boolean,
        /** the alternate screen buffer is in use */
        val alternate: Boolean,
        /** bracketed paste mode is enabled */
        val bracketed: Boolean,
    )

    fun cursorRow(): CursorRow {
        val b = terminalTextBuffer
        val t = terminal
        b.lock()
        return try {
            // Cursor coordinates are 1-based; buffer rows and columns are 0-based.
            val y = t.cursorY - 1
            val x = t.cursorX - 1
            val line = b.getLine(y)
            // Pads so the split works with the cursor past the line's text. For example, "ab" with
            // x=5 becomes "ab   ", giving before "ab   " and after "".
            val text = line.text.padEnd(x)
            CursorRow(
                text.substring(0, x).replace("\ue000", ""),
                text.substring(x).replace("\ue000", ""),
                line.isWrapped,
                b.getLine(y - 1).isWrapped,
                b.isUsingAlternateBuffer,
                panel.bracketed,
            )
        } finally {
            b.unlock()
        }
    }

    /** The scrollback and live screen as text; wrapped rows are joined and
     *  trailing blanks of each line are trimmed. */
    fun recentText(): String {
        val b = terminalTextBuffer
        b.lock()
        return try {
            buildString {
                for (i in -b.historyLinesCount until b.screenLinesCount) {
                    val line = b.getLine(i)
                    val text = line.text.replace("\ue000", "")
                    // A wrapped row gets no newline, so it joins the next one. Blanks are trimmed
                    // only at the end of a logical line.
                    append(if (line.isWrapped) text else text.trimEnd() + "\n")
                }
            }
        } finally {
            b.unlock()
        }
    }

    /** Hard-resets the emulator. Under tmux the terminal modes, mouse reporting
     *  and current style are carried over the reset; otherwise application
     *  keys and bracketed paste are switched off. */
    @Suppress("UNCHECKED_CAST") // reads private fields of JediTerminal
    fun resetDisplay() {
        val term = terminal
        val t = term as? JediTerminal
        // State is carried over only under tmux and only for a `JediTerminal`.
        val keep = tmux && t != null

        // Returns null when the field is missing or unreadable, and that piece of state is then
        // left as reset.
        fun <T> f(name: String): T? = runCatching {
            JediTerminal::class.java.getDeclaredField(name)
                .apply { isAccessible = true }
                .get(t) as T?
        }.getOrNull()

        // Copied because the reset changes the live set.
        val modes = if (keep) f<EnumSet<TerminalMode>>("myModes")?.let { EnumSet.copyOf(it) } else null
        val mouse = if (keep) f<MouseMode>("myMouseMode") else null
        val format = if (keep) f<MouseFormat>("myMouseFormat") else null
        val styles = if (keep) f<StyleState>("myStyleState") else null
        // Taken before the reset, which replaces the current style.
        val style = styles?.current

        // The reset and the restore happen under one buffer lock, so other lock holders never see
        // the reset state with the modes not yet restored.
        terminalTextBuffer.lock()
        try {
            term.reset(true)
            if (t != null && !tmux) {
                t.setApplicationArrowKeys(false)
                t.setApplicationKeypad(false)
                t.setBracketedPasteMode(false)
            }
            if (t != null) {
                modes?.let { saved ->
                    TerminalMode.values().forEach { if (t.isModelEnabled(it) != (it in saved)) t.setModeEnabled(it, it in saved) }
                }
                mouse?.let { t.setMouseMode(it) }
                format?.let { t.setMouseFormat(it) }
                style?.let { styles.setCurrent(it) }
            }
        } finally {
            terminalTextBuffer.unlock()
        }
        panel.repaint()
    }

    /** JediTerminal's private mouse mode, for tests. */
    internal fun mouseModeForTest(): Any? = runCatching {
        JediTerminal::class.java
            .getDeclaredField("myMouseMode")
            .apply { isAccessible = true }
            .get(terminal)
    }.getOrNull()

    /** Writes raw bytes to the remote, without bracketed-paste markers. */
    fun send(bytes: ByteArray) {
        // The starter is null once the terminal has changed.
        val starter = terminalStarter ?: error("Terminal changed; insertion cancelled")
        starter.sendBytes(bytes, true)
    }

    // Under tmux the Clear actions are removed. A separator goes before the first extra action
    // only.
    override fun getActions(): List<TerminalAction> =
        super.getActions().filterNot { tmux && it.name.startsWith("Clear") } +
            extra().mapIndexed { i, a -> if (i == 0) a.separatorBefore(true) else a }

    /** Panel that holds input back while tmux leaves copy mode, and takes its
     *  fonts and menu style from the settings. */
    inner class HopshellPanel(
        private val settings: SettingsProvider,
        buffer: TerminalTextBuffer,
        private val styleState: StyleState,
    ) : TerminalPanel(settings, buffer, styleState) {
        // Fallback fonts (symbols, Menlo) per font style and size.
        private val fallbacks = HashMap<Pair<Int, Float>, Pair<Font, Font>>()

        override fun getFontToDisplay(text: CharArray, start: Int, end: Int, style: TextStyle): Font {
            val f = super.getFontToDisplay(text, start, end, style)
            // -1 means every character in the range can be shown.
            if (f.canDisplayUpTo(text, start, end) == -1) return f
            // Fallbacks are derived once per style and size.
            val (symbols, menlo) = fallbacks.getOrPut(f.style to f.size2D) {
                Fonts.symbols.deriveFont(f.style, f.size2D) to
                    Font("Menlo", f.style, f.size).deriveFont(f.size2D)
            }
            // Menlo is the last resort and is not checked.
            return if (symbols.canDisplayUpTo(text, start, end) == -1) symbols else menlo
        }

        fun restyle() {
            styleState.setDefaultStyle(settings.defaultStyle)
            setDefaultCursorShape(TerminalSettings.cursorShape())
            reinitFontAndResize()
            repaint()
        }

        /** The cell (column, buffer row) under a point, or null before the
         *  character size is known. */
        fun cellAt(p: Point): Pair<Int, Int>? {
            if (myCharSize.width > 0 && myCharSize.height > 0) {
                // The column is measured from insetX and clamped at 0. The row is clamped to the
                // visible rows, with 1 row assumed when the size is unknown, then shifted by the
                // scroll origin into buffer rows. For example, a height of 16 and y=40 give row 2;
                // with origin -10 that is buffer row -8.
                return maxOf(0, (p.x - insetX) / myCharSize.width) to
                    maxOf(0, minOf(p.y / myCharSize.height, (terminalSizeFromComponent?.rows ?: 1) - 1)) + myClientScrollOrigin
            }
            return null
        }

        /** Bracketed paste (DECSET 2004) as last set by the remote. */
        @Volatile var bracketed = false

        /**
         * Recorded for `cursorRow`, which may read it from another thread.
         */
        override fun setBracketedPasteMode(enabled: Boolean) {
            bracketed = enabled
            super.setBracketedPasteMode(enabled)
        }

        /** Wheel handler; the precise rotation is accumulated into whole rows,
         *  three per notch. */
        @Volatile var wheel: ((lines: Int) -> Unit)? = null
        /** Asks tmux to leave copy mode; the callback reports whether it left. */
        @Volatile var leaveCopyMode: (((Boolean) -> Unit) -> Unit)? = null

        /** Whether tmux is taken to be in copy mode. */
        @Volatile var inCopyMode = false
        private val held = ArrayList<() -> Unit>()
        private var leaving = false
        private var partial = 0.0
        var clipboard: Clipboard = Toolkit.getDefaultToolkit().systemClipboard

        internal val heldCount: Int get() = held.size

        init {
            // Any upward rotation, even less than a whole row, marks copy mode, so keys typed
            // right after are held. This listener does not run for wheel events consumed while
            // input is pending.
            addMouseWheelListener { if (wheel != null && it.preciseWheelRotation < 0 && !leaving) inCopyMode = true }
        }

        /** Notifies the owner, then sounds the bell if enabled. */
        override fun beep() {
            onBell()
            if (TerminalSettings.current.bellSound) Toolkit.getDefaultToolkit().beep()
        }

        /** Pastes the clipboard contents as they were when called, once copy
         *  mode has been left; a clipboard changed meanwhile is restored after. */
        fun pasteHeld(paste: (KeyEvent?) -> Unit, e: KeyEvent?) {
            // `getContents` throws when the clipboard is unavailable; that case captures null.
            val captured = runCatching { clipboard.getContents(null) }.getOrNull()
            afterCopyMode {
                val now = runCatching { clipboard.getContents(null) }.getOrNull()
                // Identity check: if the clipboard was replaced after capture, the captured
                // contents are put back for the paste. When nothing was captured, the current
                // contents are pasted.
                if (now !== captured && captured != null) {
                    try {
                        clipboard.setContents(captured, null)
                        paste(e)
                    } finally {
                        // The newer contents are restored even if the paste throws.
                        runCatching { clipboard.setContents(now, null) }
                    }
                } else {
                    paste(e)
                }
            }
        }

        override fun getActions(): List<TerminalAction> =
            super.getActions()
                .filterNot { wheel != null && listOf("Clear", "Page", "Line").any { prefix -> it.name.startsWith(prefix) } }
                .map { a ->
                    if (wheel != null && a.name.startsWith("Paste")) {
                        TerminalAction(a.presentation) { e ->
                            pasteHeld({ a.actionPerformed(it) }, e)
                            true
                        }
                    } else {
                        a
                    }
                }

        override fun handleMouseWheelEvent(e: MouseWheelEvent, scrollBar: JScrollBar) {
            val w = wheel
            if (w == null) {
                return super.handleMouseWheelEvent(e, scrollBar)
            }
            // Wheel input while other input is held is dropped.
            if (leaving || held.isNotEmpty()) return
            partial += e.preciseWheelRotation * 3
            // Truncates toward zero and keeps the remainder. For example, 0.25 rotation per event
            // adds 0.75 each time, so the second event yields 1 row with 0.5 left over. A rotation
            // of -0.4 gives -1.2, so -1 row with -0.2 left over.
            val lines = partial.toInt().also { partial -= it }
            if (lines != 0) {
                // Negative rows scroll up, which is taken to enter tmux copy mode.
                if (lines < 0) inCopyMode = true
                w(lines)
            }
        }

        /** Mouse input arriving while earlier input is held is queued behind it. */
        private val pending: Boolean get() = wheel != null && (leaving || held.isNotEmpty())

        override fun processMouseWheelEvent(e: MouseWheelEvent) {
            // Wheel events are dropped while input is pending, whereas clicks and motion are
            // queued.
            if (pending) e.consume() else super.processMouseWheelEvent(e)
        }

        override fun processMouseEvent(e: MouseEvent) {
            if (!pending) return super.processMouseEvent(e)
            // A copy is replayed later because the original is consumed here.
            val copy = MouseEvent(
                e.component, e.id, e.`when`, e.modifiersEx, e.x, e.y,
                e.xOnScreen, e.yOnScreen, e.clickCount, e.isPopupTrigger, e.button,
            )
            e.consume()
            held += { super.processMouseEvent(copy) }
        }

        override fun processMouseMotionEvent(e: MouseEvent) {
            if (!pending) return super.processMouseMotionEvent(e)
            val copy = MouseEvent(
                e.component, e.id, e.`when`, e.modifiersEx, e.x, e.y,
                e.xOnScreen, e.yOnScreen, e.clickCount, e.isPopupTrigger, e.button,
            )
            e.consume()
            held += { super.processMouseMotionEvent(copy) }
        }

        /** Committed IME text during copy mode, and any IME event while copy
         *  mode is being left, is replayed once tmux has left it. */
        override fun processInputMethodEvent(e: InputMethodEvent) {
            // Passes through when there is no leave request to make, when copy mode is neither
            // active nor being left, or when an uncommitted composition update arrives outside of
            // leaving.
            if (leaveCopyMode == null || !inCopyMode && !leaving ||
                e.committedCharacterCount == 0 && !leaving
            ) {
                return super.processInputMethodEvent(e)
            }
            val copy = InputMethodEvent(
                e.source as Component,
                e.id,
                e.`when`,
                e.text?.clone() as AttributedCharacterIterator?,
                e.committedCharacterCount,
                e.caret,
                e.visiblePosition,
            )
            e.consume()
            afterCopyMode { super.processInputMethodEvent(copy) }
        }

        override fun processKeyEvent(e: KeyEvent) {
            // Cmd+Shift+= goes to the key bindings as Cmd+=.
            if (e.isMetaDown && e.isShiftDown && e.keyCode == KeyEvent.VK_EQUALS) {
                // The event is re-sent with Shift removed.
                SwingUtilities.processKeyBindings(KeyEvent(
                    e.component, e.id, e.`when`,
                    e.modifiersEx and KeyEvent.SHIFT_DOWN_MASK.inv(),
                    e.keyCode, e.keyChar, e.keyLocation,
                ))
                e.consume()
                return
            }
            if (e.isMetaDown && e.keyCode in appShortcuts) {
                // App shortcuts go to the key bindings, not to the remote.
                SwingUtilities.processKeyBindings(e)
                e.consume()
                return
            }
            // Other keys typed while in copy mode are replayed once tmux has left it.
            if (e.keyCode in modifierKeys || e.isMetaDown) return super.processKeyEvent(e)
            if (leaveCopyMode == null || !inCopyMode && !leaving) return super.processKeyEvent(e)
            val copy = KeyEvent(
                e.component,
                e.id,
                e.`when`,
                e.modifiersEx,
                e.keyCode,
                e.keyChar,
                e.keyLocation,
            )
            e.consume()
            afterCopyMode { super.processKeyEvent(copy) }
        }

        /** Treats copy mode as active unless it is already being left, then
         *  behaves like [afterCopyMode]. */
        fun afterCheckedCopyMode(input: () -> Unit): Boolean {
            // Forces a leave request even when copy mode was not detected. If a request is already
            // in flight, the input is only queued.
            if (leaveCopyMode != null && !leaving) inCopyMode = true
            return afterCopyMode(input)
        }

        /** Defers and returns true when the input was queued for replay after
         *  copy mode; executes immediately (returning false) when not in copy
         *  mode. */
        fun afterCopyMode(input: () -> Unit): Boolean {
            val leave = leaveCopyMode
            if (leave != null && (inCopyMode || leaving)) {
                held += input
                // Only one leave request is in flight; later input just queues behind it.
                if (leaving) return true
                leaving = true
                // From here until the callback, new keys, IME events and mouse events are held
                // because `leaving` is true.
                inCopyMode = false
                // The result may arrive on any thread, so the replay is posted to the Swing event
                // thread. `leaving` is cleared and `held` is emptied before replaying, so input
                // that arrives during the replay runs at once instead of queueing behind a
                // finished request.
                leave { drained -> SwingUtilities.invokeLater {
                    leaving = false
                    val queued = held.toList()
                    held.clear()
                    // Held input is replayed only if tmux left copy mode.
                    if (drained) queued.forEach { it() } else Toolkit.getDefaultToolkit().beep()
                }}
                return true
            }
            input()
            return false
        }

        override fun createPopupMenu(provider: TerminalActionProvider): JPopupMenu =
            super.createPopupMenu(provider).also { styleMenu(it, TerminalSettings.current.theme) }
    }

    private companion object {
        val appShortcuts = setOf(
            KeyEvent.VK_E,
            KeyEvent.VK_T,
            KeyEvent.VK_W,
            KeyEvent.VK_B,
            KeyEvent.VK_N,
            KeyEvent.VK_O,
            KeyEvent.VK_COMMA,
            KeyEvent.VK_SLASH,
            KeyEvent.VK_EQUALS,
            KeyEvent.VK_MINUS,
            KeyEvent.VK_0,
        ) + (KeyEvent.VK_1..KeyEvent.VK_9)

        /** Modifier-only presses, which are never held back. */
        val modifierKeys = setOf(
            KeyEvent.VK_SHIFT,
            KeyEvent.VK_CONTROL,
            KeyEvent.VK_ALT,
            KeyEvent.VK_META,
            KeyEvent.VK_ALT_GRAPH,
            KeyEvent.VK_CAPS_LOCK,
        )
    }
}
