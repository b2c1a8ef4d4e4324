package com.lorrotor.hopshell.desktop

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Waiting agents and their answers through the Claude hook, the hook's install, and finish alerts: on this
 * machine's tmux, with the claude and osascript stand-ins (stubs/) and the loopback sshd. The hook goes into a
 * temporary home, never the user's own ~/.claude.
 */
class AgentsTest : TestWindow("agents") {
    private val home = Files.createTempDirectory("binkline-home").toFile()


    /** A workspace whose first pane runs [command] (the shell when empty) with HOME at the test's home. */
    private fun workspace(vararg command: String): String {
        val name = "bl-agents-${System.nanoTime() % 1_000_000}"
        made += name
        val run = command.joinToString(" ") { TmuxProtocol.shellQuote(it) }
        assertEquals(0, LocalHost.exec("tmux new-session -d -s $name -x 120 -y 30 -e HOME=${home.path} -- $run").exit)
        return name
    }

    @Test
    fun `claude asking in a tmux pane is listed as waiting, and Approve reaches the hook, which returns it`() {
        assertEquals(HookInstall.Installed, runBlocking { installHook(LocalHost, home) })
        val name = workspace(File("stubs/bin/claude").absolutePath, "echo approved-by-test")
        var w: Waiting? = null
        until("the waiting card") {
            w = waitingOn(LocalHost, registry.states[LocalHost.id]).firstOrNull { it.session.name == name }
            w?.agent?.prompt?.approvable == true
        }
        assertEquals("echo approved-by-test", w!!.agent.prompt!!.command)
        // What Approve runs once the Pro gate lets it.
        edt { app.answer(w!!, true) }
        until("the answer") { app.recent.isNotEmpty() }
        assertEquals(Recent(app.recent[0].time, true, "Claude", w!!.where, "echo approved-by-test"), app.recent.single())
        assertNull(app.error.value)
        until("the command ran") { "approved-by-test" in LocalHost.exec("tmux capture-pane -p -t '=$name:'").stdout.lines() }
        edt { actions.openAgent(w!!) }
        until("its tab") { app.tabs.any { it.guard?.name == name } }
    }

    @Test
    fun `the hook installs and reports Missing, Installed and Outdated, here and over the loopback sshd`() {
        // A name of its own, so that no other test's disconnect closes its master.
        val ssh = SshHost(HostProfile("agents-${System.nanoTime() % 1_000_000}", "localhost", 2222))
        val shell = ssh.openShell()
        try {
            until("the ssh master") { ssh.isConnected() }
            // The loopback host is this machine: its commands run with HOME at a fresh folder, so that the
            // user's own ~/.claude stays out of the test.
            val remoteHome = Files.createTempDirectory("binkline-remote").toFile()
            val remote = object : Host by ssh {
                override fun exec(command: String, timeoutSeconds: Long, input: ByteArray?) =
                    ssh.exec("HOME=${remoteHome.path}; export HOME; $command", timeoutSeconds, input)
            }
            for ((host, dir) in listOf(LocalHost to home, remote to remoteHome)) {
                val state = { if (host == LocalHost) HookInstall.state(home) else RemoteHookInstall.state(remote) }
                assertEquals(HookInstall.Missing, state())
                assertEquals(HookInstall.Installed, runBlocking { installHook(host, home) })
                assertEquals(HookInstall.Installed, state())
                File(dir, ".local/bin/binkline-claude.sh").appendText("# changed\n")
                assertEquals(HookInstall.Outdated, state())
                assertEquals(HookInstall.Installed, runBlocking { installHook(host, home) })
            }
        } finally {
            shell.destroy()
            ssh.disconnect()
        }
    }

    @Test
    fun `the hook binds only a one-line Bash command, takes only its own request's answer, and tooldone clears it`() {
        runBlocking { installHook(LocalHost, home) }
        val name = workspace()
        val pane = LocalHost.exec("tmux display-message -p -t '=$name:' '#{pane_id}'").stdout.trim()
        fun hook(event: String, json: String = "") =
            ProcessBuilder("sh", File(home, ".local/bin/binkline-claude.sh").path, event)
                .apply { environment().clear(); environment().putAll(LocalHost.childEnv() + ("TMUX_PANE" to pane)) }
                .start().apply { outputStream.use { it.write(json.toByteArray()) } }
        fun mark() = LocalHost.exec("tmux show-options -pqv -t '$pane' @binkline_agent").stdout.trim()
        fun out(p: Process) = p.inputStream.readBytes().decodeToString().trim()

        // A command with a JSON escape and another tool are marked without a digest and left to Claude at once.
        for (json in listOf("""{"tool_name":"Bash","tool_input":{"command":"echo \"hi\""}}""", """{"tool_name":"Edit","tool_input":{"file_path":"/x"}}""")) {
            val p = hook("PermissionRequest", json)
            assertTrue(p.waitFor(5, TimeUnit.SECONDS))
            assertEquals("", out(p))
            assertTrue(Regex("waiting [0-9]+").matches(mark()), mark())
        }
        hook("tooldone").waitFor()
        assertEquals("", mark())

        val p = hook("PermissionRequest", """{"tool_name":"Bash","tool_input":{"command":"ls -la","description":"List"}}""")
        until("the mark") { mark().isNotEmpty() }
        val (_, id, v3, digest) = mark().split(" ")
        assertEquals("v3" to Agents.requestDigest("Bash", "ls -la"), v3 to digest)
        LocalHost.exec("tmux set-option -p -t '$pane' @binkline_answer '${id}0 allow'")
        assertTrue(!p.waitFor(1500, TimeUnit.MILLISECONDS), "an answer to another request was taken")
        LocalHost.exec("tmux set-option -p -t '$pane' @binkline_answer '$id deny'")
        assertTrue(p.waitFor(5, TimeUnit.SECONDS))
        assertEquals(
            """{"hookSpecificOutput":{"hookEventName":"PermissionRequest","decision":{"behavior":"deny","message":"Denied in Binkline."}}}""",
            out(p),
        )
        assertEquals("", mark())
    }

    @Test
    fun `a watched command's finish makes a finished entry and a notification`() = runBlocking {
        ProcessBuilder("sh", "stubs/install.sh").inheritIO().start().waitFor()
        val name = workspace()
        LocalHost.exec("tmux send-keys -t '=$name:' 'sleep 12' Enter")
        // One read of the state finds both the workspace and its running sleep.
        var found: TmuxSession? = null
        until("sleep runs") {
            val st = registry.states[LocalHost.id]
            found = st?.workspaces?.firstOrNull { it.session.name == name }?.session
            found != null && st!!.panes.any { it.target.guard.name == name && it.command == "sleep" }
        }
        // The same pane id on another tmux server is not the pane watched.
        val sleeping = registry.states[LocalHost.id]!!.panes.first { it.target.guard.name == name && it.command == "sleep" }
        val elsewhere = sleeping.copy(server = "${sleeping.server}0")
        val mark = "${LocalHost.id}:$name:${found!!.created}"
        assertTrue(resolveFinishMark(mark, LocalHost.id, listOf(sleeping), mapOf(finishTrackKey(LocalHost.id, elsewhere) to elsewhere)).isEmpty())
        val event = async(Dispatchers.IO) { withTimeout(30_000) { registry.events.first { it.pane.target.guard.name == name } } }
        // What "Tell me when this finishes" runs once the Pro gate lets it.
        edt { app.markFinish(LocalHost, found!!) }
        val e = event.await()
        assertEquals("sleep", e.finish.label)
        assertTrue(registry.finished.any { it.track == e.finish.track })
        assertTrue(registry.finishMarks[LocalHost.id].orEmpty().isEmpty())
        // What the app notifies with once the Pro gate lets it.
        notifyFinished(e.finish, e.lifetimeMs, e.pane.target.guard)
        val notes = File(System.getProperty("user.home"), ".osascript-stub/notifications").readLines()
        assertEquals("sleep finished\t$name · ran under a minute", notes.last())
    }
}
