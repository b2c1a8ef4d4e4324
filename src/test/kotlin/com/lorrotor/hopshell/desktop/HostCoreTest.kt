/*
 * Checks the host layer against this machine's tmux and a loopback sshd. workspace makes a session
 * with Launcher.createCommand and finds it again through discoverSession; poll lists sessions and
 * panes; guarded attaches refuse a missing or replaced session. The TmuxProtocol parsers and
 * quoting helpers are tested on fixed text. Every session made is recorded in made and killed by
 * exact name in cleanUp after each test.
 */
package com.lorrotor.hopshell.desktop

import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The host core on this machine's tmux and on the loopback sshd (see .ci/loopback-sshd). */
class HostCoreTest {
    /**
     * Names of the sessions this test instance made, killed after each test.
     */
    private val made = mutableListOf<String>()

    /** A workspace made the way the app makes one: create, then find it by its guard query. */
    private fun workspace(folder: String? = null): TmuxSession {
        val name = "bl-test-${System.nanoTime() % 1_000_000}"
        made += name
        // discoverSession runs the create command and returns its result with the session it then
        // finds by name; a null session fails through assertNotNull.
        val (result, session) = runBlocking { discoverSession(LocalHost, Launcher.createCommand(name, folder)!!, name) }
        assertEquals(0, result.exit, result.stderr)
        return assertNotNull(session)
    }

    @AfterTest
    fun cleanUp() {
        // The "=" prefix makes tmux match the session name exactly, not as a prefix.
        made.forEach { LocalHost.exec("tmux kill-session -t '=$it'") }
    }

    @Test
    fun `polling this machine lists a workspace the test made, with its pane`() {
        // The folder is passed already shell-quoted.
        val s = workspace("'/tmp'")
        val st = poll(LocalHost, shellCheck = true)
        assertTrue(st.scanned)
        // The pane's guard must carry the same created time as the session found at creation.
        val pane = st.panes.single { it.target.guard.name == s.name }
        assertEquals(s.created, pane.target.guard.created)
        assertTrue(st.workspaces.any { it.session == s })
        // The folder rides in the session option that new windows start in.
        assertEquals("/tmp", LocalHost.exec("tmux show-options -v -t '=${s.name}:' ${Folders.OPTION}").stdout.trim())
    }

    @Test
    fun `a guarded attach refuses a workspace that is gone or was replaced`() {
        val s = workspace()
        // A name that does not exist gives MISSING, the right name with another created time gives
        // REPLACED, and only the exact pair attaches.
        val gone = LocalHost.attach(TmuxProtocol.TmuxGuard(s.name + "-gone", s.created))
        assertEquals(GuardedAttach.message(GuardedAttach.MISSING, s.name + "-gone", LocalHost.title), (gone as Attach.Refused).reason)
        val replaced = LocalHost.attach(TmuxProtocol.TmuxGuard(s.name, s.created + 1))
        assertEquals(GuardedAttach.message(GuardedAttach.REPLACED, s.name, LocalHost.title), (replaced as Attach.Refused).reason)
        val ok = assertIs<Attach.Ok>(LocalHost.attach(TmuxProtocol.TmuxGuard(s.name, s.created)))
        try {
            // The recorded client tells the panel which workspace and folder the tab shows.
            val guard = TmuxProtocol.TmuxGuard(s.name, s.created)
            var place = ""
            // Up to 50 tries, 100 ms apart (about five seconds), until the client's folder record
            // is non-empty.
            repeat(50) {
                if (place.isEmpty()) {
                    place = LocalHost.exec(TmuxProtocol.clientFolderCommand(guard, ok.client!!)!!).stdout
                    Thread.sleep(100)
                }
            }
            // The record reads name|created|folder, and the folder is an absolute path.
            assertTrue(place.startsWith("${s.name}|${s.created}|/"), place)
        } finally {
            // The attach process is destroyed even if a check fails, so its tmux client does not
            // outlive the test.
            ok.process.destroy()
        }
    }

    @Test
    fun `an ssh host connects through its master, runs a command, is polled and refuses a gone workspace`() {
        val s = workspace()
        val host = SshHost(HostProfile("loopback", "localhost", 2222))
        val shell = host.openShell()
        try {
            val start = System.currentTimeMillis()
            // Waits up to 20 seconds, checking every 200 ms, for the connection that the shell
            // opens.
            while (!host.isConnected() && System.currentTimeMillis() - start < 20_000) Thread.sleep(200)
            assertTrue(host.isConnected())
            assertEquals("hi", host.exec("echo hi").stdout.trim())
            assertTrue(poll(host).workspaces.any { it.session == s })
            // Over ssh the attach process itself starts, and the refusal shows as its exit code,
            // MISSING.
            val gone = assertIs<Attach.Ok>(host.attach(TmuxProtocol.TmuxGuard(s.name + "-gone", s.created)))
            assertEquals(GuardedAttach.MISSING, gone.process.waitFor())
            assertTrue(host.disconnect())
            // After disconnect, a poll returns a state that differs from the default only in
            // connected = false.
            assertEquals(HostState(connected = false), poll(host))
        } finally {
            shell.destroy()
        }
    }

    @Test
    fun `session listings are classified by exit, stderr and line shape`() {
        // Exit 127 means tmux is missing; exit 1 with a socket error means no server, which counts
        // as Empty, like a clean empty listing.
        assertEquals(TmuxProtocol.Discovery.Unavailable, TmuxProtocol.classifyDiscovery(127, "", "sh: tmux: not found"))
        assertEquals(
            TmuxProtocol.Discovery.Empty,
            TmuxProtocol.classifyDiscovery(1, "", "error connecting to /tmp/tmux-0/default (No such file or directory)"),
        )
        assertEquals(TmuxProtocol.Discovery.Empty, TmuxProtocol.classifyDiscovery(0, "", ""))
        // The first line parses, with its fifth field 1 read as true; the second has an escaped
        // space in its name, so it is skipped and counted.
        val listed = TmuxProtocol.classifyDiscovery(0, "\$1|main|10|2|1|20\n\$2|my\\ work|11|1|0|21\n", "")
        assertEquals(
            TmuxProtocol.Discovery.Sessions(listOf(TmuxSession("\$1", "main", 10, 2, true, 20)), skipped = 1),
            listed,
        )
        assertIs<TmuxProtocol.Discovery.Unexpected>(TmuxProtocol.classifyDiscovery(0, "garbage\n", ""))
        // Exit -1 is reported as Unexpected carrying the stderr text.
        assertEquals(TmuxProtocol.Discovery.Unexpected("timeout"), TmuxProtocol.classifyDiscovery(-1, "", "timeout"))
    }

    @Test
    fun `pane lines split on unescaped bars, and bad lines are dropped`() {
        // A backslash escapes a bar or a space and is itself dropped, a trailing bar gives a final
        // empty field, and a lone trailing backslash throws.
        assertEquals(listOf("a|b", "c d", ""), TmuxProtocol.splitUnescaped("a\\|b|c\\ d|"))
        assertTrue(runCatching { TmuxProtocol.splitUnescaped("a\\") }.exceptionOrNull() is TmuxParseException)
        val good = "main|10|%3|claude|✳\\ Fix|old|waiting\\ 7|0|42|43"
        // Only good survives; the others have a pane id without %, a name with a space, 2 instead
        // of 0 in the eighth field, or a created time that is not a number.
        val panes = Agents.paneMemberships(
            listOf(good, "main|10|3|claude|t|||0", "bad name|10|%4|sh|t|||0", "main|10|%5|sh|t|||2", "main|x|%6|sh|t|||0")
                .joinToString("\n"),
        )
        val pane = panes.single()
        assertEquals(TmuxProtocol.TmuxPaneTarget(TmuxProtocol.TmuxGuard("main", 10), "%3"), pane.target)
        assertEquals("waiting 7" to "✳ Fix", pane.hook to pane.title)
        // record keeps the first eight fields in escaped form, and the last two become server and
        // panePid.
        assertEquals("main|10|%3|claude|✳\\ Fix|old|waiting\\ 7|0", pane.record)
        assertEquals("42" to "43", pane.server to pane.panePid)
        assertNull(TmuxProtocol.TmuxGuard.create("bad name", 1))
    }

    @Test
    fun `quoted text reaches the shell as written`() {
        val text = "it's a \\path with \$HOME and \"quotes\""
        // The quoted text must come back byte for byte, also after shellNeutral wraps the command.
        assertEquals(text, LocalHost.exec("printf %s " + TmuxProtocol.shellQuote(text)).stdout)
        assertEquals(text, LocalHost.exec(TmuxProtocol.shellNeutral("printf %s " + TmuxProtocol.shellQuote(text))).stdout)
        // These helpers return null for input they refuse: a job with a semicolon, a name with a
        // quote.
        assertNull(TmuxProtocol.shellJobCommand(listOf("1", "2;rm")))
        assertNull(TmuxProtocol.guardQueryCommand("a'b"))
    }
}
