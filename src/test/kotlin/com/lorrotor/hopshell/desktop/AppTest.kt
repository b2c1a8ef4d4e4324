/*
 * Drives the main window's state and handlers through TestWindow on this machine's tmux. It covers
 * opening a workspace into one guarded tab, a shell tab marked lost when its shell exits and
 * replaced on reconnect, the tab shortcuts from inside a focused terminal, and prefs and window
 * bounds read back from PrefsStore. Each UI change runs through edt, and until polls for the
 * asynchronous result before anything is asserted.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The main window's state and handlers, as the app builds them, on this machine's tmux. */
class AppTest : TestWindow("app") {


    @Test
    fun `the registry lists a workspace the test made, and opening it attaches a guarded tab`() {
        // The nanosecond suffix, taken modulo a million, keeps the session name unlikely to clash
        // with another run.
        val name = "bl-app-${System.nanoTime() % 1_000_000}"
        made += name
        LocalHost.exec("tmux new-session -d -s $name")
        var session: TmuxSession? = null
        // Sessions appear only after the registry polls; the lambda stores the session as a side
        // effect and reports whether it was found.
        until("the poll") { session = registry.states[LocalHost.id]?.workspaces?.firstOrNull { it.session.name == name }?.session; session != null }
        edt { actions.openWorkspace(LocalHost, session!!) }
        until("the tab") { app.tabs.size == 1 }
        val tab = app.tabs.single()
        // The tab's guard pairs the session's name with its created time, the same pair a guarded
        // attach checks.
        assertEquals(TmuxProtocol.TmuxGuard(name, session!!.created), tab.guard)
        assertTrue(app.selected.value === tab)
        // The attach runs asynchronously; a tmux client listed for the session shows it really
        // attached.
        until("the client") { LocalHost.exec("tmux list-clients -t '=$name'").stdout.isNotBlank() }
        // Opening it again selects the same tab.
        edt { actions.openWorkspace(LocalHost, session!!) }
        assertEquals(1, app.tabs.size)
        edt { actions.close(tab) }
        // Closing the tab ends its attach process, and the tab list is empty once that happens.
        until("the attach to end") { !tab.pty.isAlive }
        assertTrue(app.tabs.isEmpty())
    }

    @Test
    fun `a new shell tab runs a command, is marked lost when it ends, and reconnects`() {
        edt { actions.newShell(LocalHost) }
        until("the tab") { app.tabs.size == 1 }
        val tab = app.tabs.single()
        // The shell, not the echoed input, computes 42, so seeing ran-42 proves the command ran;
        // exit then ends the shell.
        edt { tab.widget.send("echo ran-\$((40+2)); exit\r".toByteArray()) }
        until("the answer") { "ran-42" in tab.widget.recentText() }
        until("lost") { tab.lost }
        edt { actions.reconnect(tab) }
        // Reconnect puts a different, live tab in the old tab's place rather than reviving the
        // lost one.
        until("a new shell in its place") { app.tabs.singleOrNull()?.let { it !== tab && !it.lost } == true }
    }

    @Test
    fun `the tab keys work from inside a terminal`() {
        edt { actions.newShell(LocalHost) }
        until("the tab") { app.tabs.size == 1 }
        val frame = javax.swing.JFrame()
        edt {
            // The app's shortcuts are bound on the frame's root pane, so a key event sent to the
            // terminal panel can reach them.
            frame.rootPane.bind(shortcuts(app, actions))
            frame.contentPane.add(app.tabs.single().widget)
            frame.setSize(600, 400)
            frame.isVisible = true
        }
        val p = app.tabs.single().widget.panel
        fun press(code: Int) = edt {
            // A KEY_PRESSED with the Meta modifier (Command on macOS), dispatched straight to the
            // terminal panel.
            p.dispatchEvent(java.awt.event.KeyEvent(p, java.awt.event.KeyEvent.KEY_PRESSED, System.currentTimeMillis(), java.awt.event.InputEvent.META_DOWN_MASK, code, java.awt.event.KeyEvent.CHAR_UNDEFINED))
        }
        press(java.awt.event.KeyEvent.VK_T)
        until("a second tab") { app.tabs.size == 2 && app.selected.value === app.tabs[1] }
        // The window puts the new tab in place only after it is selected; it gets the keyboard once there.
        val next = app.tabs[1].widget
        edt { frame.contentPane.add(next); frame.validate() }
        until("the new tab has the keyboard") { next.panel.isFocusOwner }
        press(java.awt.event.KeyEvent.VK_1)
        // Meta+1 selects the first tab within the edt call, so no wait is needed before asserting.
        assertTrue(app.selected.value === app.tabs[0])
        press(java.awt.event.KeyEvent.VK_W)
        assertEquals(1, app.tabs.size)
        edt { frame.dispose() }
    }

    @Test
    fun `saved prefs and window bounds come back after a restart`() = runBlocking {
        // Size, theme and bell sound change together, so one reload checks all three.
        app.savePrefs(app.prefs.value.copy(size = 17, theme = AppThemes.all.last(), bellSound = false))
        savePosition(WindowPosition(40.dp, 50.dp) to DpSize(900.dp, 600.dp), app.prefs, app.application, app.tabs, app.error)
        // Reads back through PrefsStore rather than app.prefs, proving the values were written.
        val back = PrefsStore.load()
        assertEquals(Bounds(40, 50, 900, 600), back.window)
        assertEquals(Triple(17, AppThemes.all.last().id, false), Triple(back.size, back.theme.id, back.bellSound))
        // The live terminal settings must follow the saved size too.
        assertEquals(17, TerminalSettings.current.size)
    }
}
