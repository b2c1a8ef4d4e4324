package com.lorrotor.hopshell.desktop

/**
 * How the inbox organizes its rows: [Waiting] rows grouped by the label of
 * the agent they belong to, known agents first, and within each group
 * ordered by host and then by session name.
 */
object Inbox {
    /**
     * Rows whose agent status is waiting drop out. Groups put Claude first,
     * then Codex, then any other label alphabetically; inside a group rows
     * follow the order of [hosts], then the session name.
     */
    fun byAgent(rows: List<Waiting>, hosts: List<Host>): List<Pair<String, List<Waiting>>> =
        rows.filter { !it.agent.status.waiting }
            .groupBy { it.label }
            .toList()
            .sortedWith(
                compareBy(
                    {
                        val i = listOf(AgentKind.CLAUDE.label, AgentKind.CODEX.label)
                            .indexOf(it.first)
                        // Unknown labels rank 2, after both known kinds; the lowercase label then
                        // orders them. Claude is 0, Codex is 1, and "Aider" and "aider" both rank
                        // 2.
                        if (i < 0) 2 else i
                    },
                    { it.first.lowercase() },
                ),
            )
            .map { (label, group) ->
                label to group.sortedWith(compareBy({ hosts.indexOf(it.host) }, { it.session.name }))
            }

    /**
     * Pure: the first `^waiting ([0-9]+)` capture, or "".
     */
    fun requestId(hook: String): String =
        Regex("""^waiting ([0-9]+)""").find(hook)?.groupValues?.get(1) ?: ""

    /**
     * Pure: the pane key built from the host id, the pane's server, its pane
     * id and the hook's request id, joined with `|`.
     */
    fun requestKey(hostId: String, pane: Agents.Pane): String =
        "$hostId|${pane.server}|${pane.target.paneId}|${requestId(pane.hook)}"

    /**
     * The pane's status, corrected against its screen: a waiting pane that
     * can be checked for staleness is captured through [capture], and if the
     * screen shows an idle Claude the status is no longer waiting. A command
     * or capture that is unavailable keeps the status as it is.
     */
    fun refine(pane: Agents.Pane, capture: (String) -> String?): Agents.Status? {
        val status = Agents.status(pane) ?: return null
        if (!status.waiting) return status
        if (!Agents.staleCheckable(pane)) return status
        // Unreadable screen keeps the verdict: cannot is not claims-idle.
        val command = TmuxProtocol.captureCommand(pane.target.paneId) ?: return status
        val reply = capture(command) ?: return status
        return if (Agents.claudeIdle(reply)) status.copy(waiting = false) else status
    }

    /**
     * Fetch the live prompt under a waiting Claude pane so the inbox can
     * display and answer it. Any other pane, or a screen that cannot be
     * captured, has no prompt.
     */
    fun prompt(pane: Agents.Pane, capture: (String) -> String?): Agents.Prompt? {
        // Only hooks starting with "waiting" can carry a prompt.
        if (!pane.hook.startsWith("waiting")) return null
        if (Agents.candidate(pane) != AgentKind.CLAUDE) return null
        // Unreadable screen means no options: hint-only stands.
        val command = TmuxProtocol.agentCaptureCommand(pane.target) ?: return null
        val reply = capture(command) ?: return null
        return Agents.prompt(pane, reply)
    }

    /**
     * Answer a row's live prompt from the inbox, or decline.
     *
     * The host rescans its panes and recaptures the current prompt; only if
     * that prompt is still answerable by id and carries the same hash as the
     * one the row holds is the guarded answer sent. Any failure declines.
     */
    fun answer(row: Waiting, allow: Boolean): Boolean {
        val seen = row.agent.prompt ?: return false
        if (!seen.answerById) return false
        val pane = row.agent.pane
        if (pane.server.isEmpty()) return false

        // Look the pane up again in a fresh scan so the answer goes to the
        // pane as it is now.
        val scan = row.host.exec(TmuxProtocol.agentScanCommand())
        // A failed scan declines rather than answering a pane that may have moved.
        if (scan.exit != 0) return false
        val current = Agents.paneMemberships(scan.stdout)
            .firstOrNull { it.target == pane.target && it.server == pane.server }
            ?: return false
        val capture = TmuxProtocol.agentCaptureCommand(current.target) ?: return false
        val reply = row.host.exec(capture)
        if (reply.exit != 0) return false
        // Only the currently rendered prompt with the row's hash may be answered.
        val fresh = Agents.prompt(current, reply.stdout) ?: return false
        // A different hash means the screen now shows another prompt than the one the row
        // displayed, so the answer is declined.
        if (!fresh.answerById || fresh.hash != seen.hash) return false
        val command = TmuxProtocol.agentGuardedAnswerCommand(
            current.target,
            reply.stdout,
            current,
            allow,
        ) ?: return false
        // The input comes from the same reply whose hash was just checked, so the answer matches
        // the verified screen.
        return row.host.exec(
            command,
            5,
            TmuxProtocol.answerInput(reply.stdout, current),
        ).exit == 0
    }

    /**
     * Confirm a row against the live screen. The pane with the same target
     * and server must still be waiting, refined against its screen, with the
     * same request id. A row without a prompt is then confirmed; a row with a
     * prompt is confirmed only if the recaptured prompt has the same hash.
     */
    fun stillAsks(row: Waiting): Boolean {
        val recorded = row.agent.pane
        val scan = row.host.exec(TmuxProtocol.agentScanCommand())
        if (scan.exit != 0) return false
        val pane = Agents.paneMemberships(scan.stdout)
            .firstOrNull { it.target == recorded.target && it.server == recorded.server }
            ?: return false
        // A failed capture gives null, and refine then keeps the waiting status instead of
        // treating the pane as idle.
        val status = refine(pane) { c ->
            val result = row.host.exec(c)
            if (result.exit == 0) result.stdout else null
        }
        if (status?.waiting != true) return false
        // A changed request id means a new request on the same pane, so the row no longer stands.
        // Two hooks without an id both give "" and count as equal.
        if (requestId(pane.hook) != requestId(recorded.hook)) return false
        // Without a prompt there is no choice to compare, so the hook alone decides.
        val seen = row.agent.prompt ?: return true
        // A prompt cannot be confirmed for a pane with no recorded server.
        if (recorded.server.isEmpty()) return false
        val capture = TmuxProtocol.agentCaptureCommand(pane.target) ?: return false
        val reply = row.host.exec(capture)
        if (reply.exit != 0) return false
        return Agents.prompt(pane, reply.stdout)?.hash == seen.hash
    }

    /**
     * Pure: the `/usr/bin/osascript` argv posting one desktop notification,
     * with title and body passed as script arguments.
     */
    fun notifyArgs(title: String, body: String): List<String> = listOf(
        "/usr/bin/osascript", "-e", "on run argv",
        "-e", "display notification (item 2 of argv) with title (item 1 of argv)",
        "-e", "end run",
        "--", title, body,
    )

    /**
     * Which waiting rows are new since the host's last scan. The first scan
     * of a host only records a baseline and announces nothing.
     */
    class Announcer {

        private val seen = mutableMapOf<String, Set<String>>()

        /**
         * Records the keys of [waiting] for [hostId] and returns the rows
         * whose keys were not seen in the previous call, one per key.
         */
        fun fresh(hostId: String, waiting: List<Waiting>): List<Waiting> {
            // put returns the previous set, so null means this is the host's first call: the
            // baseline is stored and nothing is announced.
            val before = seen.put(hostId, waiting.map { it.key }.toSet()) ?: return emptyList()
            // Only keys absent from the previous call count as new. Duplicate keys yield the first
            // such row once.
            return waiting.filter { it.key !in before }.distinctBy { it.key }
        }

        // After forgetting, the host's next fresh call is a baseline again and announces nothing.
        fun forget(hostId: String) {
            seen.remove(hostId)
        }
    }
}
