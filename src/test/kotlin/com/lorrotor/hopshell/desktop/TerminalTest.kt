/*
 * Opens Tab widgets on real PTYs inside visible JFrames, sends them AWT key and wheel events on
 * the EDT, and polls the widget's recent text or tmux until the expected output shows up. Each
 * tab, frame and tmux session is recorded as it is made, so cleanUp can close the tabs, dispose
 * the frames on the EDT, and kill the sessions. The last test checks InsertPolicy alone, with no
 * PTY.
 */
package com.lorrotor.hopshell.desktop

import java.awt.event.KeyEvent
import java.awt.event.MouseWheelEvent
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Terminal tabs on real PTYs, shown in a window (run under Xvfb where there is no display). */
class TerminalTest {
    private val frames = mutableListOf<JFrame>()
    private val tabs = mutableListOf<Tab>()
    private val sessions = mutableListOf<String>()

    @AfterTest
    fun cleanUp() {
        // Tabs and frames are Swing components, so they are closed on the EDT. The tmux sessions
        // are killed afterwards from the test thread.
        SwingUtilities.invokeAndWait { tabs.forEach { it.close() }; frames.forEach { it.dispose() } }
        sessions.forEach { LocalHost.exec("tmux kill-session -t '=$it'") }
    }

    /**
     * invokeAndWait blocks until run has finished, so r is already set when it is read. The
     * unchecked cast lets T be a nullable type.
     */
    private fun <T> edt(run: () -> T): T { var r: T? = null; SwingUtilities.invokeAndWait { r = run() }; @Suppress("UNCHECKED_CAST") return r as T }

    /**
     * Polls every 100 ms and fails with the given label after 15 seconds.
     */
    private fun until(what: String, probe: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!probe()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(100) }
    }

    /** A tab the way the app opens one, shown in a window of [w]×[h]. */
    private fun shown(guard: TmuxProtocol.TmuxGuard? = null, client: String? = null, pty: com.pty4j.PtyProcess, w: Int = 700, h: Int = 400): Tab = edt {
        // Without a guard, the tab gets the fixed local shell title.
        Tab(LocalHost, guard?.name ?: "shell: This Mac", guard, pty, client = client).also { tab ->
            tabs += tab
            frames += JFrame().apply { contentPane.add(tab.widget); setSize(w, h); isVisible = true }
        }
    }

    private fun type(tab: Tab, text: String) = edt {
        val p = tab.widget.panel
        // Each character is sent as KEY_TYPED, followed by an Enter press and release carrying
        // '\r', as a keyboard would produce.
        for (c in text) p.dispatchEvent(KeyEvent(p, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c))
        p.dispatchEvent(KeyEvent(p, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\r'))
        p.dispatchEvent(KeyEvent(p, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\r'))
    }

    @Test
    fun `a shell tab shows what the shell prints, runs what is typed, and takes dropped paths quoted`() {
        val tab = shown(pty = startPty(listOf("/bin/sh"), LocalHost.childEnv()))
        // The shell arithmetic means that a line reading exactly typed-42 only appears in the
        // output, never in the echoed input.
        type(tab, "echo typed-\$((6*7))")
        until("the shell's answer") { "typed-42" in tab.widget.recentText().lines() }
        // printf wraps each argument in angle brackets. The expected text shows that the
        // apostrophe and the space stayed inside one argument.
        val dropped = InsertPolicy.droppedPaths(listOf("/tmp/it's here", "/tmp/b"))!!
        // This writes straight to the connector, bypassing key events.
        tab.widget.ttyConnector.write("printf '<%s>' $dropped\r")
        until("the dropped paths") { "</tmp/it's here></tmp/b>" in tab.widget.recentText() }
    }

    @Test
    fun `a resize of the window reaches the PTY`() {
        val tab = shown(pty = startPty(listOf("/bin/sh"), LocalHost.childEnv()))
        // The test waits for a non-zero size first, so that the size compared below is a real one.
        until("the first size") { tab.pty.winSize.columns > 0 }
        val before = tab.pty.winSize
        edt { frames.last().setSize(1100, 700) }
        // Both the columns and the rows must grow before the new size counts as received.
        until("a larger PTY") { tab.pty.winSize.columns > before.columns && tab.pty.winSize.rows > before.rows }
        type(tab, "stty size")
        // stty prints "rows columns", which must match what the PTY reports.
        until("stty's answer") { "${tab.pty.winSize.rows} ${tab.pty.winSize.columns}" in tab.widget.recentText() }
    }

    @Test
    fun `a workspace tab scrolls with the wheel in tmux copy mode and leaves it before a key`() {
        val name = "bl-term-${System.nanoTime() % 1_000_000}"
        sessions += name
        // 300 lines of output give tmux scrollback, so the wheel has something to scroll through.
        LocalHost.exec("tmux new-session -d -s $name -x 80 -y 24 && tmux send-keys -t '=$name:' 'seq 1 300' Enter")
        // The session's creation time from discovery goes into the guard along with the name.
        val s = (TmuxProtocol.classifyDiscovery(0, LocalHost.exec(TmuxProtocol.guardQueryCommand(name)!!).stdout, "") as TmuxProtocol.Discovery.Sessions).sessions.single()
        val guard = TmuxProtocol.TmuxGuard(name, s.created)
        val ok = LocalHost.attach(guard) as Attach.Ok
        val tab = shown(guard, ok.client, ok.process)
        // pane_in_mode reads 1 while the pane is in copy mode.
        fun inMode() = LocalHost.exec("tmux display-message -p -t '=$name:' '#{pane_in_mode}'").stdout.trim()
        until("the attached screen") { "300" in tab.widget.recentText() }
        edt {
            val p = tab.widget.panel
            // A negative wheel rotation of -2 scrolls up, which is what should put tmux into copy
            // mode.
            p.dispatchEvent(MouseWheelEvent(p, MouseWheelEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -2))
        }
        until("copy mode") { inMode() == "1" }
        // The typed key must first take the pane out of copy mode, and only then reach the shell,
        // whose answer is left-5.
        type(tab, "echo left-\$((2+3))")
        until("copy mode left") { inMode() == "0" }
        until("the key after it") { LocalHost.exec("tmux capture-pane -p -t '=$name:'").stdout.lines().any { it == "left-5" } }
    }

    @Test
    fun `insert types only into a plain, empty prompt`() {
        fun row(before: String, after: String = "", alternate: Boolean = false) =
            HopshellTerminal.CursorRow(before, after, false, false, alternate, true)
        // A prompt with nothing before or after the cursor gives no refusal.
        assertNull(InsertPolicy.refusal(row("~/app \$ ")))
        assertTrue(InsertPolicy.refusal(row("~/app \$ ls"))!!.contains("isn't empty"))
        assertTrue(InsertPolicy.refusal(row("~/app \$ ", "x"))!!.contains("isn't empty"))
        // The alternate screen is refused as full-screen, even with nothing on the row.
        assertTrue(InsertPolicy.refusal(row("", alternate = true))!!.contains("full-screen"))
        assertNull(InsertPolicy.droppedPaths(emptyList()))
        // An empty list, or a path containing a newline, gives no dropped text.
        assertNull(InsertPolicy.droppedPaths(listOf("/tmp/a\nb")))
        assertEquals("\u001b[200~ab\u001b[201~", String(InsertPolicy.pasteBytes("a\u001bb")))
    }
}
