package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.ApplicationScope
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.swing.Swing
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** SSH hosts added, forwarded through, disconnected and removed, on the loopback sshd (.ci/loopback-sshd). */
class HostsTest {
    private val dir = Files.createTempDirectory("binkline-hosts").toFile()

    init {
        System.setProperty("hopshell.dir", dir.path)
    }

    private val registry = HostRegistry()
    private val app = AppState(
        registry, WorkspaceWindows(registry), FilesController(),
        object : ApplicationScope { override fun exitApplication() = Unit },
        CoroutineScope(SupervisorJob() + Dispatchers.Swing), mutableStateOf(Prefs()),
    )
    private val actions = app.actions()
    private val name = "bl-hosts-${System.nanoTime() % 1_000_000}"

    @AfterTest
    fun cleanUp() {
        registry.quitting.value = true
        SwingUtilities.invokeAndWait { app.tabs.toList().forEach(actions.close) }
        registry.hosts.filterIsInstance<SshHost>().forEach { it.disconnect() }
        LocalHost.exec("tmux kill-session -t '=$name'")
    }

    private fun until(what: String, probe: () -> Boolean) {
        val end = System.currentTimeMillis() + 25_000
        while (!probe()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(100) }
    }

    private fun edt(run: () -> Unit) = SwingUtilities.invokeAndWait(run)

    @Test
    fun `an added host is saved, connects, lists its workspaces, forwards a port, disconnects and is removed`() {
        LocalHost.exec("tmux new-session -d -s $name")
        var added = false
        edt { added = actions.add("loopback", "localhost", "2222") && !actions.add("loopback", "other", "") }
        assertTrue(added)
        assertTrue(File(dir, "hosts.tsv").readText().startsWith("loopback\tlocalhost\t2222"))
        val host = registry.hosts.filterIsInstance<SshHost>().single()
        until("its workspaces") { registry.states[host.id]?.workspaces?.any { it.session.name == name } == true }

        // A service on the host answers through the forward's local port, until the forward stops.
        val service = ServerSocket(0)
        thread(isDaemon = true) { runCatching { while (true) service.accept().use { it.getOutputStream().write("hello\n".toByteArray()) } } }
        edt { actions.showForward(host); app.startForward(host, "localhost", service.localPort.toString(), "") }
        until("the forward") { app.forwards[host.id].orEmpty().isNotEmpty() }
        val forward = app.forwards[host.id]!!.single()
        assertEquals("hello", Socket("127.0.0.1", forward.local).use { it.getInputStream().bufferedReader().readLine() })
        edt { app.stopForward(host, forward) }
        until("the forward to stop") { app.forwards[host.id].orEmpty().isEmpty() }
        assertTrue(runCatching { Socket("127.0.0.1", forward.local).close() }.isFailure)

        // Disconnect drops the forwards with the connection.
        edt { app.startForward(host, "localhost", service.localPort.toString(), "") }
        until("a forward again") { app.forwards[host.id].orEmpty().isNotEmpty() }
        edt { actions.disconnect(host) }
        until("disconnected") { registry.states[host.id]?.connected == false && app.forwards[host.id] == null }
        assertFalse(host.isConnected())
        assertEquals(null, app.forwardHost.value)

        edt { actions.askRemove(host); (app.asking.value as Ask.Confirm).ok() }
        assertTrue(host !in registry.hosts)
        assertEquals("", File(dir, "hosts.tsv").readText())
        service.close()
    }
}
