/*
 * Exercises the workspace actions of a full AppState, built by TestWindow, against this machine's
 * tmux server. The actions covered are create, rename, tag, set folder, close, start an agent,
 * quick commands and history search. Handlers run on the EDT through edt. Each dialog's answer is
 * read from app.asking, and its suspend ok runs on the Swing dispatcher through ui, returning null
 * on success or an error message. Results are checked directly against tmux and polled with until.
 * Every session name carries a stamp and is listed in made, so cleanUp can kill it.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import java.awt.event.InputEvent
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The workspace handlers and their dialogs' answers, on this machine's tmux. */
class WorkspacesTest : TestWindow("ws") {
    /**
     * The stamp keeps tmux session names from clashing with those of other runs.
     */
    private val stamp = System.nanoTime() % 1_000_000

    @AfterTest
    override fun cleanUp() {
        // A login shell ended while it starts can leave pyenv's lock behind, so each is let finish first.
        for (name in made) if (session(name) != null) {
            LocalHost.exec("tmux send-keys -t '=$name:' 'echo bl-ready-\$((1+1))' Enter")
            runCatching { until("the shell of $name") { "bl-ready-2" in screen("=$name:") } }
        }
        super.cleanUp()
    }

    /**
     * The suspend handler runs on the UI thread while the test thread blocks until its answer
     * arrives.
     */
    private fun <T> ui(run: suspend () -> T): T = runBlocking(Dispatchers.Swing) { run() }

    private fun session(name: String): TmuxSession? {
        val r = LocalHost.exec(TmuxProtocol.guardQueryCommand(name)!!)
        // Gives null unless discovery reports exactly one session for the name.
        return (TmuxProtocol.classifyDiscovery(r.exit, r.stdout, r.stderr) as? TmuxProtocol.Discovery.Sessions)?.sessions?.singleOrNull()
    }

    private fun made(name: String): TmuxSession {
        // The name is recorded before creation, so cleanup covers it even if creation fails.
        made += name
        // A plain sh: the test may end the workspace at once, which a login shell may not take well.
        LocalHost.exec("tmux new-session -d -s $name sh")
        return session(name)!!
    }

    /**
     * -J joins wrapped lines, and -S -200 also includes 200 lines of history.
     */
    private fun screen(target: String) = LocalHost.exec("tmux capture-pane -p -J -S -200 -t '$target'").stdout

    @Test
    fun `a new workspace appears on this machine's tmux and opens in a tab, whose menu views its changes`() {
        val name = "bl-ws-new-$stamp"
        made += name
        edt { actions.askWorkspace(LocalHost) }
        val ask = app.asking.value as Ask.Name
        assertTrue(ask.folder)
        // A folder that does not exist gives a message, and no session is created.
        assertEquals("That folder isn't there.", ui { ask.ok(name, "/tmp/bl-none-$stamp") })
        assertEquals(null, session(name))
        // A name starting with `-` is refused, and the message begins with the naming rule.
        assertTrue(ui { ask.ok("-$name", "") }!!.startsWith("Use up to 32"))
        // /tmp exists, so ok succeeds. The session appears, a tab opens with its guard, and /tmp
        // becomes LocalHost's recent folder.
        assertNull(ui { ask.ok(name, "/tmp") })
        val s = session(name)!!
        until("the tab") { app.tabs.singleOrNull()?.guard == TmuxProtocol.TmuxGuard(name, s.created) }
        assertEquals(listOf("/tmp"), FolderStore.load()[LocalHost.id])
        // The tab's terminal menu has View changes, behind the gate.
        until("the workspace's state") { app.states[LocalHost.id]?.workspaces.orEmpty().any { it.session.name == name } }
        // While Pro is locked, View changes opens the Pro page instead.
        edt { app.tabs.single().widget.getActions().first { it.name == "View changes" }.actionPerformed(null) }
        assertEquals(Page.Pro, app.page.value)
        // The name is taken now: tmux says so.
        assertTrue("duplicate session" in ui { ask.ok(name, "") }!!)
    }

    @Test
    fun `rename and close act on tmux, and the tag and the open tab follow the rename`() {
        val old = made("bl-ws-old-$stamp")
        val to = "bl-ws-to-$stamp"
        made += to
        edt { actions.setTag(LocalHost, old.name, WorkspaceTag("mint", "api")) }
        edt { actions.openWorkspace(LocalHost, old) }
        until("the tab") { app.tabs.size == 1 }
        edt { actions.askRename(LocalHost, old) }
        val rename = app.asking.value as Ask.Name
        assertEquals(old.name, rename.initial)
        // The rename succeeds. The old name is then gone, the tag moves to the new name, and the
        // open tab's guard names the renamed session.
        assertNull(ui { rename.ok(to, "") })
        assertEquals(null, session(old.name))
        val renamed = session(to)!!
        assertEquals(WorkspaceTag("mint", "api"), app.tags.value.tagOf(LocalHost.id, to))
        assertEquals(TmuxProtocol.TmuxGuard(to, renamed.created), app.tabs.single().guard)
        // The guard still names the old workspace, so a second rename finds it gone.
        assertEquals("${old.name} is gone or was replaced.", ui { rename.ok("$to-2", "") })

        edt { actions.askClose(LocalHost, renamed) }
        edt { (app.asking.value as Ask.Confirm).ok() }
        // The test waits until the session is killed and its tab has also closed.
        until("the kill") { session(to) == null && app.tabs.isEmpty() }
    }

    @Test
    fun `a tag and the sort survive a restart, and a folder is set on the workspace`() {
        val s = made("bl-ws-tag-$stamp")
        edt {
            actions.askTag(LocalHost, s)
            assertEquals(s, (app.asking.value as Ask.Tag).session)
            actions.setTag(LocalHost, s.name, WorkspaceTag("sky", "build"))
            actions.setSort(WorkspaceSort.TAG)
        }
        // A second AppState reads the same settings folder, which shows that the tag and the sort
        // were saved.
        val again = newApp().tags.value
        assertEquals(WorkspaceTag("sky", "build"), again.tagOf(LocalHost.id, s.name))
        assertEquals(WorkspaceSort.TAG, again.sort)

        // The "made" folder does not exist yet, and ok with true still succeeds.
        val dir = Files.createTempDirectory("bl-ws-dir").resolve("made").toString()
        edt { actions.askFolder(LocalHost, s) }
        val ask = app.asking.value as Ask.Folder
        assertNull(ui { ask.ok(dir, true) })
        // The folder is stored as a tmux session option, read back with show-options.
        assertEquals(dir, LocalHost.exec("tmux show-options -qv -t '=${s.name}:' ${Folders.OPTION}").stdout.trim())
    }

    @Test
    fun `an agent starts in a new workspace, or in a new window of one, and the gate holds it while locked`() {
        val agent = Snippet("Echo $stamp", "echo bl-agent-\$((6*7))")
        // While locked, the gated action opens the Pro page and asks nothing.
        edt { actions.startAgent(LocalHost, agent) }
        assertEquals(Page.Pro, app.page.value)
        assertNull(app.asking.value)

        // Behind the gate: what the gated handler runs.
        edt { app.startAgent(LocalHost, agent) }
        val ask = app.asking.value as Ask.Folder
        // The space in the snippet's name "Echo <stamp>" becomes a dash in the workspace name.
        made += "Echo-$stamp"
        assertNull(ui { ask.ok("~", false) })
        // The test waits for the tab and for app.starting to empty.
        until("the workspace's tab") { app.tabs.singleOrNull()?.guard?.name == "Echo-$stamp" && app.starting.isEmpty() }
        until("the command's output") { "bl-agent-42" in screen("=Echo-$stamp:") }

        val s = made("bl-ws-here-$stamp")
        // Starting in an existing workspace adds a window rather than a new session.
        edt { app.startAgentIn(LocalHost, s, agent) }
        until("a second window") { session(s.name)?.windows == 2 }
        until("its output") { "bl-agent-42" in screen("=${s.name}:") }
    }

    @Test
    fun `a quick command with a placeholder is typed into the tab`() {
        val greet = QuickCommand("greet", "echo hi-{who}", autoRun = true)
        // A list containing an entry with an empty name is refused, and the list with greet alone
        // is accepted and saved.
        assertFalse(actions.saveQuick(listOf(greet, QuickCommand("", "ls"))))
        assertTrue(actions.saveQuick(listOf(greet)))
        assertEquals(listOf(greet), QuickCommandStore.load())
        edt { actions.newShell(LocalHost) }
        until("the tab") { app.tabs.size == 1 }
        val tab = app.tabs.single()
        edt {
            val panel = tab.widget.panel
            val cmdE = java.awt.event.KeyEvent(panel, java.awt.event.KeyEvent.KEY_PRESSED, 0, InputEvent.META_DOWN_MASK, java.awt.event.KeyEvent.VK_E, java.awt.event.KeyEvent.CHAR_UNDEFINED)
            // Meta-E must be bound on the terminal panel, and the binding sets app.quickTab to
            // this tab.
            assertTrue(SwingUtilities.processKeyBindings(cmdE))
        }
        assertTrue(app.quickTab.value === tab)
        val choice = mutableStateOf<Pair<QuickCommand, Boolean>?>(null)
        val confirming = mutableStateOf<String?>(null)
        val send: (String, Boolean) -> Unit = { text, run -> app.typeQuick(tab, text, run) }
        @OptIn(InternalComposeUiApi::class) val enter = KeyEvent(Key.Enter, KeyEventType.KeyDown)
        // Enter with the single command in the list sets choice to greet paired with false.
        edt { QuickCommandEnterKeyHandler(listOf(greet), send, choice, confirming)(enter) }
        assertEquals(greet to false, choice.value)
        // With the placeholder filled and run set to true, hi-bob appears as output, and quickTab
        // is cleared.
        edt { send(Placeholders.fill(greet.command, mapOf("who" to "bob")), true) }
        until("the output") { tab.widget.recentText().lines().any { it.trim() == "hi-bob" } }
        assertNull(app.quickTab.value)
    }

    @Test
    fun `history search finds a line the test printed, and none in a workspace that is gone`() {
        val s = made("bl-ws-hist-$stamp")
        // The typed line holds $((40+2)), so only the output line contains bl-hist-42.
        LocalHost.exec("tmux send-keys -t '=${s.name}:' 'echo bl-hist-\$((40+2))' Enter")
        until("the line") { "bl-hist-42" in screen("=${s.name}:") }
        edt { actions.searchHistory(LocalHost, s) }
        assertEquals(LocalHost to s, app.history.value)
        // The history holds exactly one matching line, which is that output.
        assertEquals(listOf("bl-hist-42"), HistorySearch.matches(readHistory(LocalHost, s), "bl-hist-42").map { it.trim() })

        LocalHost.exec("tmux kill-session -t '=${s.name}'")
        // After the kill, readHistory throws, with the message naming the session.
        assertEquals("${s.name} is gone or was replaced.", runCatching { readHistory(LocalHost, s) }.exceptionOrNull()?.message)
    }
}
