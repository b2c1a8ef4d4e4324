package com.lorrotor.hopshell.desktop

/** Attach pinned to a workspace's exact name and creation stamp: if the session is gone or was
 *  replaced by a same-named one, the client exits with a known code instead of attaching.
 *  Exit 3 = workspace missing; exit 4 = replaced; exit 5 = no tmux. */
object GuardedAttach {
    const val MISSING = 3
    const val REPLACED = 4
    const val NO_TMUX = 5

    /** tmux arguments for a read-only attach that detaches with exit 4 once the session's name or
     *  creation stamp no longer matches [guard]. */
    fun tmuxArgs(guard: TmuxProtocol.TmuxGuard): List<String> {
        // The name is spliced unquoted into the tmux format and single-quoted shell text, so it
        // must pass validation first.
        require(TmuxProtocol.isValidSessionName(guard.name) && guard.created >= 0)
        // "=" makes tmux match the exact session name rather than a prefix.
        return listOf("-u", "attach-session", "-r", "-t", "=${guard.name}", ";",
            "if-shell", "-F", "#{||:#{!=:#{session_name},${guard.name}},#{!=:#{session_created},${guard.created}}}",
            "detach-client -E 'exit 4'", "switch-client -r")
    }

    /** Remote shell script that checks the session exists with the expected creation stamp,
     *  optionally records [client], then execs the guarded tmux attach from [tmuxArgs]. */
    fun script(guard: TmuxProtocol.TmuxGuard, client: String? = null): String {
        // ";" becomes \; so the shell hands it to tmux as a command separator instead of ending
        // the line.
        val attach = tmuxArgs(guard).joinToString(" ") {
            if (it == ";") "\\;" else TmuxProtocol.shellQuote(it)
        }
        // $$ is the shell's PID, which exec keeps for tmux; a failed record is silenced and does
        // not block the attach.
        val record = client?.let { "${TmuxProtocol.clientRecordCommand(guard, it, "\$\$")} >/dev/null 2>&1; " }.orEmpty()
        return "command -v tmux >/dev/null 2>&1 || exit 5; " +
            "r=\$(tmux list-sessions -f '#{==:#{session_name},${guard.name}}' -F '#{session_created}' 2>/dev/null); " +
            "[ -n \"\$r\" ] || exit 3; [ \"\$r\" = '${guard.created}' ] || exit 4; $record" +
            "exec tmux $attach"
    }

    /**
     * Codes match MISSING, REPLACED and NO_TMUX; any other exit gives null.
     */
    fun message(exit: Int, workspace: String, host: String): String? = when (exit) {
        MISSING -> "Workspace $workspace no longer exists"
        REPLACED -> "Workspace $workspace was replaced by a new one. Pick it again."
        NO_TMUX -> "tmux is not installed on $host"
        else -> null
    }
}
