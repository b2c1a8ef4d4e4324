// Stand-in for JediTerm (no registry serves it): the terminal widget. It runs the served
// jeditermfx-core emulator (text buffer, JediTerminal, TerminalStarter) on a TtyConnector and
// shows the buffer in a TerminalPanel beside a scroll bar for the history.
package com.jediterm.terminal.ui

import com.jediterm.terminal.ui.settings.SettingsProvider
import com.techsenger.jeditermfx.core.HyperlinkStyle.HighlightMode
import com.techsenger.jeditermfx.core.RequestOrigin
import com.techsenger.jeditermfx.core.Terminal
import com.techsenger.jeditermfx.core.TerminalExecutorServiceManager
import com.techsenger.jeditermfx.core.TerminalStarter
import com.techsenger.jeditermfx.core.TtyBasedArrayDataStream
import com.techsenger.jeditermfx.core.TtyConnector
import com.techsenger.jeditermfx.core.model.JediTerminal
import com.techsenger.jeditermfx.core.model.StyleState
import com.techsenger.jeditermfx.core.model.TerminalTextBuffer
import com.techsenger.jeditermfx.core.model.hyperlinks.HyperlinkFilter
import com.techsenger.jeditermfx.core.model.hyperlinks.TextProcessing
import com.techsenger.jeditermfx.core.typeahead.TerminalTypeAheadManager
import com.techsenger.jeditermfx.core.typeahead.TypeAheadTerminalModel
import java.awt.BorderLayout
import java.lang.reflect.Proxy
import java.util.concurrent.Executors
import javax.swing.JPanel
import javax.swing.JScrollBar

open class JediTermWidget(settings: SettingsProvider) : JPanel(BorderLayout()), TerminalActionProvider {
    private val styleState = StyleState().apply { setDefaultStyle(settings.defaultStyle) }
    // The emulator runs the link filters over each line it writes; links keep their colours.
    private val links = TextProcessing(settings.defaultStyle, HighlightMode.valueOf(settings.getHyperlinkHighlightingMode().name + "_WITH_ORIGINAL_COLOR"))
    val terminalTextBuffer = TerminalTextBuffer(80, 24, styleState, links)
    private val scrollBar = createScrollBar()
    private val termPanel = createTerminalPanel(settings, styleState, terminalTextBuffer)
    private val jediTerminal = JediTerminal(termPanel.display, terminalTextBuffer, styleState)
    val terminal: Terminal get() = jediTerminal

    lateinit var ttyConnector: TtyConnector

    /** Null before [start] and after [close]. */
    @Volatile var terminalStarter: TerminalStarter? = null
        private set

    private var nextProvider: TerminalActionProvider? = null

    // Writes to the PTY and resizes run in order on one daemon thread.
    private val io = Executors.newSingleThreadScheduledExecutor { Thread(it, "terminal-io").apply { isDaemon = true } }
    private val executors = object : TerminalExecutorServiceManager {
        override fun getSingleThreadScheduledExecutor() = io
        override fun getUnboundedExecutorService() = io
        override fun shutdownWhenAllExecuted() = io.shutdown()
    }

    init {
        links.setTerminalTextBuffer(terminalTextBuffer)
        termPanel.attach(this, scrollBar)
        termPanel.setNextProvider(this)
        add(termPanel, BorderLayout.CENTER)
        add(scrollBar, BorderLayout.EAST)
    }

    protected open fun createScrollBar(): JScrollBar = JScrollBar()

    protected open fun createTerminalPanel(settings: SettingsProvider, style: StyleState, buffer: TerminalTextBuffer): TerminalPanel =
        TerminalPanel(settings, buffer, style)

    fun addHyperlinkFilter(filter: HyperlinkFilter) = links.addHyperlinkFilter(filter)

    /** Feeds the connector's output to the emulator on a daemon thread and sizes the PTY to the panel. */
    fun start() {
        // Type-ahead prediction is off: the model says so and is asked nothing else.
        val off = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TypeAheadTerminalModel::class.java)) { _, _, _ -> false }
        val typeAhead = TerminalTypeAheadManager(off as TypeAheadTerminalModel)
        val starter = TerminalStarter(jediTerminal, ttyConnector, TtyBasedArrayDataStream(ttyConnector), typeAhead, executors)
        terminalStarter = starter
        Thread(starter::start, "terminal-" + ttyConnector.name).apply { isDaemon = true }.start()
        starter.postResize(jediTerminal.size, RequestOrigin.User)
    }

    /** Stops the emulator and closes the connector. */
    fun close() {
        terminalStarter?.run {
            requestEmulatorStop()
            close()
        }
        terminalStarter = null
        io.shutdown()
    }

    override fun getActions(): List<TerminalAction> = emptyList()
    override fun getNextProvider() = nextProvider
    override fun setNextProvider(provider: TerminalActionProvider?) { nextProvider = provider }
}
