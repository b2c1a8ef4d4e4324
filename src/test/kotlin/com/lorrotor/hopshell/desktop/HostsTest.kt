/*
 * Runs the whole life of an ssh host through the window's actions on the loopback sshd. Adding
 * saves the host to hosts.tsv, polling lists a tmux session made for the test, and a port forward
 * relays a local socket service. Disconnecting drops the forwards along with the connection, and
 * removal after confirmation leaves hosts.tsv empty. cleanUp also disconnects every ssh host left
 * in the registry.
 */
package com.lorrotor.hopshell.desktop

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** SSH hosts added, forwarded through, disconnected and removed, on the loopback sshd (.ci/loopback-sshd). */
class HostsTest : TestWindow("hosts") {
    private val name = "bl-hosts-${System.nanoTime() % 1_000_000}".also { made += it }

    @AfterTest
    override fun cleanUp() {
        super.cleanUp()
        registry.hosts.filterIsInstance<SshHost>().forEach { it.disconnect() }
    }

    @Test
    fun `an added host is saved, connects, lists its workspaces, forwards a port, disconnects and is removed`() {
        LocalHost.exec("tmux new-session -d -s $name")
        var added = false
        // A second add under the same name must be refused, so added is true only if the first add
        // succeeds and the second fails.
        edt { added = actions.add("loopback", "localhost", "2222") && !actions.add("loopback", "other", "") }
        assertTrue(added)
        assertTrue(File(dir, "hosts.tsv").readText().startsWith("loopback\tlocalhost\t2222"))
        val host = registry.hosts.filterIsInstance<SshHost>().single()
        until("its workspaces") { registry.states[host.id]?.workspaces?.any { it.session.name == name } == true }

        // A service on the host answers through the forward's local port, until the forward stops.
        val service = ServerSocket(0)
        // The service answers each connection with one line and closes it; accept throws once the
        // socket is closed, which ends the thread.
        thread(isDaemon = true) { runCatching { while (true) service.accept().use { it.getOutputStream().write("hello\n".toByteArray()) } } }
        edt { actions.showForward(host); app.startForward(host, "localhost", service.localPort.toString(), "") }
        until("the forward") { app.forwards[host.id].orEmpty().isNotEmpty() }
        val forward = app.forwards[host.id]!!.single()
        // Reading through the forward's local port returns the service's line, which proves the
        // relay works.
        assertEquals("hello", Socket("127.0.0.1", forward.local).use { it.getInputStream().bufferedReader().readLine() })
        edt { app.stopForward(host, forward) }
        until("the forward to stop") { app.forwards[host.id].orEmpty().isEmpty() }
        // Once stopped, the local port refuses connections.
        assertTrue(runCatching { Socket("127.0.0.1", forward.local).close() }.isFailure)

        // Disconnect drops the forwards with the connection.
        edt { app.startForward(host, "localhost", service.localPort.toString(), "") }
        until("a forward again") { app.forwards[host.id].orEmpty().isNotEmpty() }
        edt { actions.disconnect(host) }
        until("disconnected") { registry.states[host.id]?.connected == false && app.forwards[host.id] == null }
        assertFalse(host.isConnected())
        assertEquals(null, app.forwardHost.value)

        // Removal asks first, and confirming removes the host and rewrites hosts.tsv as empty.
        edt { actions.askRemove(host); (app.asking.value as Ask.Confirm).ok() }
        assertTrue(host !in registry.hosts)
        assertEquals("", File(dir, "hosts.tsv").readText())
        service.close()
    }
}
