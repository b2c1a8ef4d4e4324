package com.lorrotor.hopshell.desktop

import com.jediterm.core.util.TermSize
import com.jediterm.terminal.ProcessTtyConnector
import com.pty4j.PtyProcess
import com.pty4j.WinSize

/**
 * TTY connector that also propagates terminal resizes (cols/rows) to the
 * native PTY while the process is alive.
 */
class PtyConnector(
    private val pty: PtyProcess,
    private val title: String,
) : ProcessTtyConnector(pty, Charsets.UTF_8) {

    override fun getName(): String = title

    override fun resize(termSize: TermSize) {
        // Resizes are only applied while the process is alive; later calls are ignored.
        if (pty.isAlive) {
            // WinSize takes columns first, then rows.
            pty.winSize = WinSize(termSize.columns, termSize.rows)
        }
    }
}
