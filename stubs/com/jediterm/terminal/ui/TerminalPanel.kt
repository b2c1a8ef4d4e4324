// Stand-in for JediTerm (no registry serves it): the Swing view of a terminal. It paints the
// buffer of the served jeditermfx-core emulator in the settings' font and colours, sends keys
// to the PTY through the emulator's key encoder, scrolls the history, selects and copies,
// follows links and shows the context menu.
package com.jediterm.terminal.ui

import com.jediterm.terminal.HyperlinkStyle.HighlightMode
import com.jediterm.terminal.ui.hyperlinks.LinkInfoEx
import com.jediterm.terminal.ui.settings.SettingsProvider
import com.techsenger.jeditermfx.core.CursorShape
import com.techsenger.jeditermfx.core.HyperlinkStyle
import com.techsenger.jeditermfx.core.RequestOrigin
import com.techsenger.jeditermfx.core.TerminalColor
import com.techsenger.jeditermfx.core.TerminalDisplay
import com.techsenger.jeditermfx.core.TextStyle
import com.techsenger.jeditermfx.core.compatibility.Point as Cell
import com.techsenger.jeditermfx.core.emulator.mouse.MouseFormat
import com.techsenger.jeditermfx.core.emulator.mouse.MouseMode
import com.techsenger.jeditermfx.core.input.InputEvent as Mods
import com.techsenger.jeditermfx.core.model.SelectionUtil
import com.techsenger.jeditermfx.core.model.StyleState
import com.techsenger.jeditermfx.core.model.TerminalSelection
import com.techsenger.jeditermfx.core.model.TerminalTextBuffer
import com.techsenger.jeditermfx.core.model.hyperlinks.LinkInfo
import com.techsenger.jeditermfx.core.util.CharUtils
import com.techsenger.jeditermfx.core.util.Platform
import com.techsenger.jeditermfx.core.util.TermSize
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JScrollBar
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

/**
 * Paints the emulator's text buffer cell by cell on the EDT, under the buffer's lock, and turns
 * Swing input into bytes for the PTY through the widget's TerminalStarter. The emulator drives the
 * panel from its reader thread through display, and buffer changes queue at most one pending
 * scroll-bar sync and repaint at a time. Keys, wheel scrolling and resizes reach the terminal only
 * after attach, since widget and bar stay null until then. A key press goes first through the
 * action chain, then through the emulator's key encoder, and a handled press suppresses its typed
 * character until the key is released.
 */
open class TerminalPanel(
    private val settings: SettingsProvider,
    private val buffer: TerminalTextBuffer,
    private val styleState: StyleState,
) : JComponent(), TerminalActionProvider {
    /** Cell size in pixels, 0 until the font is measured. */
    protected val myCharSize = Dimension()
    /** 0 shows the live screen; -n shows the view scrolled n rows into the history. */
    protected var myClientScrollOrigin = 0
    protected val insetX = 0

    private var widget: JediTermWidget? = null
    private var bar: JScrollBar? = null
    private var nextProvider: TerminalActionProvider? = null
    private var defaultShape = CursorShape.BLINK_BLOCK
    @Volatile private var shape = defaultShape
    @Volatile private var cursorVisible = true
    @Volatile private var bracketedPaste = false
    @Volatile var selection: TerminalSelection? = null
        private set
    private var anchor: Cell? = null
    private var hovered: LinkInfo? = null
    /** Set when a key press was handled, so the key's typed character is not sent as well. */
    private var pressHandled = false
    private val refreshing = AtomicBoolean()

    /** The emulator's view of this panel; it calls in from the reader thread. */
    internal val display = object : TerminalDisplay {
        override fun setCursor(x: Int, y: Int) {}
        override fun setCursorShape(s: CursorShape?) { shape = s ?: defaultShape }
        override fun beep() = SwingUtilities.invokeLater { this@TerminalPanel.beep() }
        // The selection moves with the text it covers.
        override fun scrollArea(top: Int, height: Int, dy: Int) { selection?.shiftY(dy) }
        override fun setCursorVisible(visible: Boolean) { cursorVisible = visible }
        override fun useAlternateScreenBuffer(use: Boolean) {}
        // The window title is dropped and always reads empty in this stub, unlike JediTerm, whose
        // panel keeps the title the emulator sets.
        override fun getWindowTitle() = ""
        override fun setWindowTitle(title: String) {}
        override fun getSelection(): TerminalSelection? = this@TerminalPanel.selection
        // Mouse reporting modes and formats are ignored, so clicks and wheel turns are never sent
        // to the program, unlike JediTerm, which forwards them once the program turns reporting
        // on.
        override fun terminalMouseModeSet(mode: MouseMode) {}
        override fun setMouseFormat(format: MouseFormat) {}
        // Ambiguous-width characters are always single width here, while JediTerm takes this
        // choice from its settings.
        override fun ambiguousCharsAreDoubleWidth() = false
        override fun setBracketedPasteMode(enabled: Boolean) = this@TerminalPanel.setBracketedPasteMode(enabled)
    }

    init {
        isFocusable = true
        isOpaque = true
        focusTraversalKeysEnabled = false
        // Model changes come from the reader thread; one refresh at a time is queued on the EDT.
        buffer.addModelListener {
            if (refreshing.compareAndSet(false, true)) SwingUtilities.invokeLater { refreshing.set(false); syncBar(); repaint() }
        }
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) = reinitFontAndResize()
        })
        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                pressHandled = runAction(e) || widget?.terminal?.getCodeForKey(e.keyCode, modifiers(e))?.also { send(it) } != null
                if (pressHandled) e.consume()
            }

            override fun keyTyped(e: KeyEvent) {
                val c = e.keyChar
                if (pressHandled) return e.consume()
                if (e.isMetaDown || c == KeyEvent.CHAR_UNDEFINED) return
                send((if (e.isAltDown) "\u001b$c" else "$c").toByteArray())
                e.consume()
            }

            // Committed input-method text arrives typed with no press before it.
            override fun keyReleased(e: KeyEvent) { pressHandled = false }
        })
        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                requestFocusInWindow()
                if (e.isPopupTrigger) return popup(e)
                if (SwingUtilities.isLeftMouseButton(e)) {
                    anchor = cell(e.point)
                    selection = null
                    repaint()
                }
            }

            override fun mouseReleased(e: MouseEvent) { if (e.isPopupTrigger) popup(e) }

            override fun mouseDragged(e: MouseEvent) {
                selection = TerminalSelection(anchor ?: return, cell(e.point))
                repaint()
            }

            override fun mouseClicked(e: MouseEvent) {
                if (SwingUtilities.isLeftMouseButton(e) && e.clickCount == 1) linkAt(e.point)?.navigate()
            }

            override fun mouseMoved(e: MouseEvent) {
                val link = linkAt(e.point)
                if (link === hovered) return
                hovered = link
                cursor = Cursor.getPredefinedCursor(if (link != null) Cursor.HAND_CURSOR else Cursor.TEXT_CURSOR)
                repaint()
            }
        }
        addMouseListener(mouse)
        addMouseMotionListener(mouse)
        addMouseWheelListener { e -> bar?.let { handleMouseWheelEvent(e, it) } }
    }

    internal fun attach(widget: JediTermWidget, bar: JScrollBar) {
        this.widget = widget
        this.bar = bar
        bar.addAdjustmentListener {
            myClientScrollOrigin = it.value
            repaint()
        }
    }

    /** Columns and rows that fit the panel, or null before the font is measured. */
    val terminalSizeFromComponent: TermSize?
        get() {
            if (myCharSize.width <= 0 || myCharSize.height <= 0) return null
            val cols = (width - insetX) / myCharSize.width
            val rows = height / myCharSize.height
            return if (cols > 0 && rows > 0) TermSize(cols, rows) else null
        }

    protected open fun getFontToDisplay(text: CharArray, start: Int, end: Int, style: TextStyle): Font =
        if (style.hasOption(TextStyle.Option.BOLD)) font.deriveFont(Font.BOLD) else font

    /** Re-reads the settings' font, measures the cell and resizes the emulator and PTY to fit. */
    protected open fun reinitFontAndResize() {
        measure()
        val w = widget
        val size = terminalSizeFromComponent
        if (w != null && size != null && size != w.terminal.size) {
            w.terminalStarter?.postResize(size, RequestOrigin.User) ?: w.terminal.resize(size, RequestOrigin.User)
        }
        repaint()
    }

    private fun measure() {
        font = settings.getTerminalFont()
        val fm = getFontMetrics(font)
        myCharSize.setSize(fm.charWidth('W'), fm.height)
    }

    fun setDefaultCursorShape(shape: CursorShape) {
        defaultShape = shape
        this.shape = shape
        repaint()
    }

    open fun setBracketedPasteMode(enabled: Boolean) { bracketedPaste = enabled }

    open fun beep() = Toolkit.getDefaultToolkit().beep()

    override fun getActions(): List<TerminalAction> = listOf(
        TerminalAction(TerminalActionPresentation("Copy", keys(KeyEvent.VK_C))) { copy() },
        TerminalAction(TerminalActionPresentation("Paste", keys(KeyEvent.VK_V))) { paste() },
    )

    override fun getNextProvider() = nextProvider
    override fun setNextProvider(provider: TerminalActionProvider?) { nextProvider = provider }

    protected open fun handleMouseWheelEvent(e: MouseWheelEvent, scrollBar: JScrollBar) {
        scrollBar.value += 3 * e.wheelRotation
    }

    /** A menu of the provider's actions, then those of each next provider. */
    protected open fun createPopupMenu(provider: TerminalActionProvider): JPopupMenu {
        val menu = JPopupMenu()
        var p: TerminalActionProvider? = provider
        while (p != null) {
            p.getActions().forEachIndexed { i, a ->
                if ((i == 0 || a.isSeparated) && menu.componentCount > 0) menu.addSeparator()
                menu.add(JMenuItem(a.name)).addActionListener { a.actionPerformed(null) }
            }
            p = p.getNextProvider()
        }
        return menu
    }

    private fun keys(code: Int) = listOf(
        KeyStroke.getKeyStroke(code, if (Platform.isMacOS()) KeyEvent.META_DOWN_MASK else KeyEvent.CTRL_DOWN_MASK or KeyEvent.SHIFT_DOWN_MASK),
    )

    private fun modifiers(e: KeyEvent) = (if (e.isShiftDown) Mods.SHIFT_MASK else 0) or (if (e.isControlDown) Mods.CTRL_MASK else 0) or
        (if (e.isMetaDown) Mods.META_MASK else 0) or (if (e.isAltDown) Mods.ALT_MASK else 0)

    /** Runs the first action bound to the key, looking through this provider and the next ones. */
    private fun runAction(e: KeyEvent): Boolean {
        var p: TerminalActionProvider? = this
        while (p != null) {
            if (p.getActions().firstOrNull { it.matches(e) }?.actionPerformed(e) == true) return true
            p = p.getNextProvider()
        }
        return false
    }

    private fun send(bytes: ByteArray) {
        val starter = widget?.terminalStarter ?: return
        bar?.value = 0
        starter.sendBytes(bytes, true)
    }

    private fun copy(): Boolean {
        val s = selection ?: return false
        buffer.lock()
        val text = try { SelectionUtil.getSelectedText(s, buffer) } finally { buffer.unlock() }
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        return true
    }

    private fun paste(): Boolean {
        val clip = runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as String }
        val text = clip.getOrNull()?.replace("\r\n", "\r")?.replace('\n', '\r') ?: return false
        send((if (bracketedPaste) "\u001b[200~$text\u001b[201~" else text).toByteArray())
        return true
    }

    /** The cell under a point, as (column, buffer row). */
    private fun cell(p: Point) = Cell(
        ((p.x - insetX) / myCharSize.width.coerceAtLeast(1)).coerceAtLeast(0),
        p.y / myCharSize.height.coerceAtLeast(1) + myClientScrollOrigin,
    )

    private fun linkAt(p: Point): LinkInfo? {
        if (myCharSize.width <= 0) return null
        val c = cell(p)
        buffer.lock()
        try {
            if (c.y < -buffer.historyLinesCount || c.y >= buffer.height) return null
            return (buffer.getLine(c.y).getStyleAt(c.x) as? HyperlinkStyle)?.linkInfo
        } finally {
            buffer.unlock()
        }
    }

    /** The context menu; on a link, the link's actions come first. */
    private fun popup(e: MouseEvent) {
        val group = ((linkAt(e.point) as? LinkInfoEx)?.popupMenuGroupProvider ?: return showMenu(this, e)).getPopupMenuGroup(e)
        showMenu(object : TerminalActionProvider {
            override fun getActions() = group
            override fun getNextProvider() = this@TerminalPanel
            override fun setNextProvider(provider: TerminalActionProvider?) {}
        }, e)
    }

    private fun showMenu(provider: TerminalActionProvider, e: MouseEvent) = createPopupMenu(provider).show(this, e.x, e.y)

    /** Keeps the scroll bar's range on the history and the screen. */
    private fun syncBar() {
        val bar = bar ?: return
        buffer.lock()
        try {
            bar.setValues(myClientScrollOrigin.coerceAtLeast(-buffer.historyLinesCount), buffer.height, -buffer.historyLinesCount, buffer.height)
        } finally {
            buffer.unlock()
        }
    }

    override fun paintComponent(g: Graphics) {
        if (myCharSize.width <= 0) measure()
        val palette = settings.getTerminalColorPalette()
        fun color(c: TerminalColor?, fallback: TerminalColor, background: Boolean) =
            Color((if (background) palette.getBackground(c ?: fallback) else palette.getForeground(c ?: fallback)).rgb)
        val w = myCharSize.width
        val h = myCharSize.height
        val base = color(null, styleState.defaultBackground, true)
        g.color = base
        g.fillRect(0, 0, width, height)
        (g as? Graphics2D)?.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        val ascent = getFontMetrics(font).ascent
        val sel = selection?.let { SelectionUtil.sortPoints(it.start, it.end) }
        val selStyle = settings.getSelectionColor()
        val links = settings.getHyperlinkHighlightingMode()
        buffer.lock()
        try {
            for (r in 0..height / h) {
                val row = r + myClientScrollOrigin
                if (row >= buffer.height) break
                var col = 0
                for (entry in buffer.getLine(row).entries) {
                    val style = entry.style
                    val text = entry.text
                    val inverse = style.hasOption(TextStyle.Option.INVERSE)
                    val link = (style as? HyperlinkStyle)?.linkInfo
                    val underline = style.hasOption(TextStyle.Option.UNDERLINED) || link != null &&
                        (links == HighlightMode.ALWAYS || links == HighlightMode.HOVER && link === hovered)
                    for (i in 0 until text.length) {
                        val x = insetX + col * w
                        val y = r * h
                        val selected = sel != null && (row > sel.first.y || row == sel.first.y && col >= sel.first.x) &&
                            (row < sel.second.y || row == sel.second.y && col < sel.second.x)
                        var fg = color(style.foreground, styleState.defaultForeground, false)
                        var bg = color(style.background, styleState.defaultBackground, true)
                        if (inverse) fg = bg.also { bg = fg }
                        if (selected) {
                            fg = color(selStyle.foreground, styleState.defaultForeground, false)
                            bg = color(selStyle.background, styleState.defaultBackground, true)
                        }
                        if (bg != base) {
                            g.color = bg
                            g.fillRect(x, y, w, h)
                        }
                        g.color = fg
                        val c = text[i]
                        if (!entry.isNul && c > ' ' && c != CharUtils.DWC) {
                            // Per character, so one glyph missing from the font changes only its own cell.
                            g.font = getFontToDisplay(text.buf, text.start + i, text.start + i + 1, style)
                            g.drawChars(text.buf, text.start + i, 1, x, y + ascent)
                        }
                        if (underline) g.drawLine(x, y + ascent + 1, x + w - 1, y + ascent + 1)
                        col++
                    }
                }
            }
            val t = widget?.terminal
            val cy = (t?.cursorY ?: 0) - 1 - myClientScrollOrigin
            if (t != null && cursorVisible && cy >= 0) {
                val x = insetX + (t.cursorX - 1) * w
                val y = cy * h
                g.color = color(null, styleState.defaultForeground, false)
                // Blinking shapes are drawn steady in this stub, whereas JediTerm blinks its
                // cursor.
                when (shape) {
                    CursorShape.BLINK_UNDERLINE, CursorShape.STEADY_UNDERLINE -> g.fillRect(x, y + h - 2, w, 2)
                    CursorShape.BLINK_VERTICAL_BAR, CursorShape.STEADY_VERTICAL_BAR -> g.fillRect(x, y, 2, h)
                    else -> {
                        // Inverts the cell: background pixels take the text colour and the text the background's.
                        g.setXORMode(base)
                        g.fillRect(x, y, w, h)
                        g.setPaintMode()
                    }
                }
            }
        } finally {
            buffer.unlock()
        }
    }
}
