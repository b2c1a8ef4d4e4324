/*
 * Runs the window's AI paths against this machine's real tmux server and git, polling with until
 * for state that the app fills in asynchronously. The helpers build on each other: workspace
 * starts a detached tmux session and waits for the registry to list it, tab opens it and waits for
 * an empty prompt, and ask runs one send to completion. Each test then checks what the handlers
 * leave in app state, such as reviewing, explaining, aiHistory and error. Every session name goes
 * into made, so TestWindow's cleanup kills it afterwards.
 */
package com.lorrotor.hopshell.desktop

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * The AI jobs as the window joins them, on this machine's tmux, git and the claude stand-in: a workspace's
 * diff under review, Explain from a tab, and a command asked for and inserted into the tab's pane.
 */
class AiAppTest : TestWindow("ai") {


    /**
     * Runs the script from inside dir and fails the test with the script's stderr on any nonzero
     * exit.
     */
    private fun sh(dir: File, script: String) = LocalHost.exec("cd '$dir' && $script", 15).also { check(it.exit == 0) { it.stderr } }

    /** A workspace in [dir], as the registry's poll lists it. */
    private fun workspace(dir: File): TmuxSession {
        val name = "bl-ai-${System.nanoTime() % 1_000_000}"
        // The name is recorded before the session exists, so cleanup kills it even if the poll
        // below times out.
        made += name
        LocalHost.exec("tmux new-session -d -s $name -c '$dir'")
        var session: TmuxSession? = null
        // Returns the registry's own TmuxSession for that name, since the window's actions take
        // that object.
        until("the poll") { session = registry.states[LocalHost.id]?.workspaces?.firstOrNull { it.session.name == name }?.session; session != null }
        return session!!
    }

    /** [dir]'s workspace open in a tab, its shell at an empty prompt. */
    private fun tab(dir: File): Tab {
        val session = workspace(dir)
        // Window actions touch window state, so they run on the Swing event thread and the test
        // blocks until they finish.
        edt { actions.openWorkspace(LocalHost, session) }
        // Waits for exactly one tab, so this helper expects no tab to be open beforehand.
        until("the tab") { app.tabs.size == 1 }
        val tab = app.tabs.single()
        // The cursor row is checked with alternate cleared, so only its text decides whether the
        // insert policy would refuse.
        until("the prompt") { InsertPolicy.refusal(tab.widget.cursorRow().copy(alternate = false)) == null }
        return tab
    }

    /** One ask through the pane's send, its answers kept in [tab]'s history as the window keeps them. */
    private fun ask(req: ExplainRequest, tab: Tab, kind: AiAsk.Kind, prompt: String, question: String?): AiAsk.Reply = runBlocking {
        // Only the answer-keeping callback does anything; the others are no-ops, and await holds
        // runBlocking until the reply comes back.
        send(
            this, { null }, {}, {}, {}, {}, {}, {}, {}, { k, q, a -> app.keepAnswer(tab, k, q, a) }, req, app.ai.value, app.keys,
            {}, {}, kind, app.ai.value.mode, prompt, question,
        ).await()
    }

    @Test
    fun `a workspace's git diff opens behind the Review gate and claude answers it with a verdict and findings`() {
        // With a FREE status, reviewDiff stops at the Pro page, as the assertion below shows.
        ProNow.status = ProStatus(ProState.FREE)
        val repo = Files.createTempDirectory("bl-repo").toFile()
        // One file is committed and then changed, and an untracked notes.md is added, so there is
        // both a diff and an untracked file.
        sh(repo, "git init -q && printf 'val a = 1\\n' > app.kt && git add app.kt && git -c user.name=t -c user.email=t@x commit -qm one")
        sh(repo, "printf 'val a = 2\\n' > app.kt && echo hi > notes.md")
        // A folder outside git, used for the error case at the end.
        val plain = workspace(Files.createTempDirectory("bl-plain").toFile())
        val session = workspace(repo)
        edt { actions.reviewDiff(LocalHost, session) }
        assertEquals(Page.Pro to null, app.page.value to app.reviewing.value)

        // Behind the gate: what the Review handler runs.
        edt { app.review { app.diffRequest(LocalHost, session) } }
        until("the review dialog") { app.reviewing.value != null }
        val req = app.reviewing.value!!
        // notes.md is untracked, so the parsed diff lists only app.kt.
        assertEquals(listOf("app.kt"), DiffParser.parse(req.text).files.map { it.path })
        val r = runReview(req, AiAsk.reviewPrompt(req.text), app.ai.value.mode, app.ai.value, app.keys) as AiAsk.Reply.Text
        val review = AiAsk.parseReview(r.text)!!
        assertEquals(AiAsk.Verdict.CONCERNS, review.verdict)
        assertEquals(listOf("Check the change to app.kt"), review.findings.map { it.title })
        // The capture lists the untracked file and ends whole; a folder outside git is named in the error.
        val capture = DiffParser.parse(LocalHost.exec(TmuxProtocol.diffCaptureCommand(repo.path)!!, 15).stdout)
        assertEquals(Triple(repo.path, listOf("notes.md"), false), Triple(capture.dir, capture.untracked, capture.truncated))
        edt { app.review { app.diffRequest(LocalHost, plain) } }
        until("the error") { app.error.value != null }
        // Only the start of the message, up to the path's leading slash, is checked.
        assertTrue(app.error.value!!.startsWith("Not a git folder: /"), app.error.value)
    }

    @Test
    fun `Explain on a tab's selection answers, a newer ask cancels the older, and the answer is kept for the tab`() {
        val tab = tab(Files.createTempDirectory("bl-explain").toFile())
        edt { app.explain(tab, "$ git log -3") }
        // explaining pairs the request with the tab it was asked from.
        val (req, shown) = app.explaining.value!!
        assertSame(tab, shown)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
        var reply: AiAsk.Reply? = null
        // The job lambda hands send the previous ask's Job, and the reply callback stores the
        // result.
        fun explain(job: () -> Job?) = send(
            scope, job, {}, {}, {}, { reply = it }, {}, {}, {}, { k, q, a -> app.keepAnswer(tab, k, q, a) }, req, app.ai.value, app.keys,
            {}, {}, AiAsk.Kind.EXPLAIN, app.ai.value.mode, AiAsk.explainPrompt(req.selection!!),
        )
        // The first ask has no earlier job; the second gets the first one, which is cancelled by
        // the time the second completes.
        val older = explain { null }
        runBlocking { explain { older }.await() }
        assertTrue(older.isCancelled)
        // Only the text before " (" is compared.
        assertEquals("`git` is the command here", (reply as AiAsk.Reply.Text).text.substringBefore(" ("))
        // Only one ask finished, so the tab's history holds one Explain entry with the selection
        // as its question.
        assertEquals(listOf("Explain" to "$ git log -3"), app.aiHistory[tab]!!.map { it.kind to it.question })
    }

    @Test
    fun `a command asked for is typed into the tmux pane without Enter, and Insert then refuses the busy prompt`() {
        val tab = tab(Files.createTempDirectory("bl-insert").toFile())
        // A null selection still yields a request that carries the tab's pane and folder.
        edt { app.explain(tab, null) }
        val req = app.explaining.value!!.first
        val reply = ask(req, tab, AiAsk.Kind.COMMAND, AiAsk.askPrompt(req, "how much disk is free", null, null), "how much disk is free")
        val command = AiAsk.parseCommand((reply as AiAsk.Reply.Text).text)!!.command
        val (target, folder) = req.context()
        assertNotNull(target)
        assertTrue(folder!!.startsWith("/tmp/"), folder)
        var refused: String? = "unset"
        // A null result means insertInto accepted the command.
        edt { refused = runBlocking { insertInto(app.tabs, app.page, app.selected, tab, command, target) } }
        assertNull(refused)
        val pane = { LocalHost.exec("tmux capture-pane -p -t '${target.paneId}'").stdout.lines().filter { it.isNotBlank() } }
        // The last non-blank pane line ends with a root or a user prompt sign followed by the
        // command.
        until("the command at the prompt") { pane().last().endsWith("# $command") || pane().last().endsWith("$ $command") }
        // The pause gives output time to appear if Enter had been sent; no line starting with
        // Filesystem means the command did not run.
        Thread.sleep(500)
        assertTrue(pane().none { it.startsWith("Filesystem") }, pane().toString())
        until("the terminal shows it") { tab.widget.cursorRow().before.endsWith(command) }
        edt { refused = runBlocking { insertInto(app.tabs, app.page, app.selected, tab, command, target) } }
        // The prompt now holds text, so the second insert is refused with this message.
        assertEquals("The prompt isn't empty. Use Copy.", refused)
    }
}
