package com.lorrotor.hopshell.desktop

import com.pty4j.PtyProcess

/** A reachable machine. */
interface Host {
    val id: String
    val title: String

    /** Run a command non-interactively. */
    fun exec(command: String, timeoutSeconds: Long = 5, input: ByteArray? = null): ExecResult

    /** An interactive PTY landing in the user's shell. */
    fun openShell(): PtyProcess

    /** Interactive attach for the given tmux guard. */
    fun attach(guard: TmuxProtocol.TmuxGuard): Attach
}
