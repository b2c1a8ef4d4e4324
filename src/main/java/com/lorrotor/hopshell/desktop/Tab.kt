package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jediterm.terminal.ui.TerminalAction
import com.pty4j.PtyProcess
import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities

/**
 * One terminal tab: a [HopshellTerminal] widget connected to a PTY, optionally guarded
 * by a tmux protocol guard.
 *
 * Local tabs (host == LocalHost) accept OS file drops, which are written to the shell as
 * their absolute paths (never the file contents), and open a path on meta+left-click.
 *
 * Guarded tabs route mouse-wheel scrolling and leaving copy mode through tmux commands
 * executed on the host, on a background worker off the EDT.
 */
class Tab(
    val host: Host,
    val title: String,
    guard: TmuxProtocol.TmuxGuard?,
    val pty: PtyProcess,
    extra: (Tab) -> List<TerminalAction> = { emptyList() },
    /** The tmux client name of this tab, if known. When set, leaving copy mode targets
     *  this client; otherwise the guarded pane target is used. */
    val client: String? = null,
    onBell: (Tab) -> Unit = {},
    /** Meta+left-click on a path in a local terminal. Default no-op. */
    onOpenPath: (Tab, String) -> Unit = { _, _ -> },
) {
    /** The workspace's guard; a rename of the workspace replaces it. */
    var guard by mutableStateOf(guard)

    // `extra` supplies additional per-tab terminal actions.
    val widget = HopshellTerminal(TerminalSettings(), guard != null, { onBell(this) }, { extra(this) })
        .also {
            it.ttyConnector = PtyConnector(pty, title)
            it.start()
        }

    /** Set once the process behind this tab is gone. */
    var lost by mutableStateOf(false)

    /** Bells seen in this tab. */
    var bells by mutableStateOf(0)
    var lastBellNotification: Long? = null

    /** One serial daemon worker for tmux commands run on the host. */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "tab-tmux").apply { isDaemon = true } }

    // Wheel deltas accumulate here and are drained as a whole by one queued command.
    private val rows = AtomicInteger()

    init {
        if (host === LocalHost) widget.panel.dropTarget = DropTarget(widget.panel, object : DropTargetAdapter() {
            override fun drop(event: DropTargetDropEvent) {
                val accepted = event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                if (accepted) {
                    // AWT requires acceptDrop before getTransferData is read.
                    event.acceptDrop(DnDConstants.ACTION_COPY)
                    val paths = runCatching {
                        (event.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<*>).map { (it as File).absolutePath }
                    }.getOrNull()
                    val text = paths?.let { InsertPolicy.droppedPaths(it) }
                    text?.let { runCatching { widget.ttyConnector.write(it) } }
                    // A failed read or a null policy result reports the drop as failed; a write
                    // error is swallowed and still counts as complete.
                    event.dropComplete(text != null)
                    // Focus returns to the terminal so typing continues there after a drop.
                    widget.panel.requestFocusInWindow()
                } else event.rejectDrop()
            }
        })
        // Local tabs only, like the drop above: meta+left-click on a path opens it.
        if (host === LocalHost) widget.panel.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.isMetaDown && SwingUtilities.isLeftMouseButton(e)) {
                    widget.pathAt(e.point)?.let { onOpenPath(this@Tab, it) }
                }
            }
        })
        // Guarded tabs: wheel scrolling and leaving copy mode go through tmux on the host.
        // Every such action runs on the background worker, off the EDT.
        if (guard != null) {
            val panel = widget.panel
            panel.wheel = { lines ->
                // Only the first delta queues a command; later ones accumulate until it drains them.
                if (rows.getAndAdd(lines) == 0) background {
                    // Drains everything accumulated so far, so any later delta sees zero and
                    // queues a fresh task.
                    val delta = rows.getAndSet(0)
                    target()?.let { target ->
                        TmuxProtocol.copyModeScrollCommand(target, delta)?.let { scroll ->
                            // Scrolling up enters copy mode first.
                            val command = if (delta < 0) TmuxProtocol.enterCopyModeCommand(target) + " && " + scroll else scroll
                            host.exec(command)
                        }
                    }
                }
            }
            panel.leaveCopyMode = { done ->
                if (background {
                        var left = false
                        try {
                            // Prefer leaving copy mode for this tab's client; fall back to the pane target.
                            val command = client?.let { c -> this.guard?.let { TmuxProtocol.leaveClientCopyModeCheckedCommand(it, c) } }
                                ?: target()?.let { TmuxProtocol.leaveCopyModeCheckedCommand(it) }
                            command?.let {
                                val result = host.exec(it)
                                // Success needs both a zero exit and the command printing exactly
                                // 0.
                                left = result.exit == 0 && result.stdout.trim() == "0"
                            }
                        } finally { done(left) }
                    }.isFailure) done(false)
            }
        }
    }

    // With no ": " in the title, the whole title is used. For example, "ssh: web" gives "web".
    val name: String get() = guard?.name ?: title.substringAfter(": ")

    /** Live tmux pane target for this tab's guard, queried on the host and parsed.
     *  Runs a host command, so call it off the EDT; null when there is no guard or
     *  the query fails. */
    fun target(): TmuxProtocol.TmuxPaneTarget? {
        val g = guard ?: return null
        // A non-zero exit yields null rather than parsing partial output.
        val result = host.exec(TmuxProtocol.paneTargetQueryCommand(g)).takeIf { it.exit == 0 } ?: return null
        return TmuxProtocol.parsePaneTarget(result.stdout, g)
    }

    /** Queues [work] on the tab's serial worker; failures inside [work] are swallowed.
     *  Fails only when the worker rejects the task. */
    fun background(work: () -> Unit): Result<Unit> = runCatching { io.execute { runCatching(work) } }

    // shutdownNow interrupts a running tmux command and drops queued ones; later background calls
    // then fail.
    fun close() { pty.destroy(); widget.close(); io.shutdownNow() }
}
