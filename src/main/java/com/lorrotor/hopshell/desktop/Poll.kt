package com.lorrotor.hopshell.desktop

/** Agents waiting for input on [host], one entry per key. */
internal fun waitingOn(host: Host, st: HostState?): List<Waiting> =
    (st?.workspaces ?: emptyList()).flatMap { w ->
        w.agents.filter { it.status.waiting }.map { Waiting(host, w.session, it) }
    }.distinctBy { it.key }

internal fun poll(host: Host, shellCheck: Boolean = false): HostState {
    // Disconnected SSH hosts are not contacted.
    if (host is SshHost && !host.isConnected()) return HostState(connected = false)
    val missing = "tmux is not installed on ${host.title}."
    val r = host.exec(TmuxProtocol.discoveryCommand())
    val d = TmuxProtocol.classifyDiscovery(r.exit, r.stdout, r.stderr)
    return when (d) {
            is TmuxProtocol.Discovery.Unavailable -> HostState(note = missing, tmux = false)
            is TmuxProtocol.Discovery.Empty -> HostState(scanned = true, note = "No tmux workspaces.")
            is TmuxProtocol.Discovery.Unexpected -> HostState(note = d.detail)
            is TmuxProtocol.Discovery.Sessions -> {
                val note = if (d.skipped > 0) "${d.skipped} hidden: only names with letters, digits, - and _ are supported." else null
                val sessions = d.sessions
                // One more round-trip for pane membership.
                val scan = host.exec(TmuxProtocol.agentScanCommand())
                val panes = Agents.paneMemberships(scan.stdout)

                // `shellCheck` gate: shell panes with well-formed pids only,
                // at most 64 of them, checked for running jobs.
                val pids = if (shellCheck && scan.exit == 0) {
                    panes.asSequence()
                        .filter { it.command in AgentFinish.SHELLS && it.panePid.matches(Regex("[0-9]{1,10}")) }
                        .map { it.panePid }.distinct().take(64).toList()
                } else { emptyList() }

                // A null command runs nothing, and busyShells stays empty.
                val jobs = TmuxProtocol.shellJobCommand(pids)
                val busyShells: Set<String> = if (jobs != null) {
                    // A null result from busyShells is treated the same as no busy shells.
                    AgentFinish.busyShells(panes, host.exec(jobs).stdout) ?: emptySet()
                } else { emptySet() }

                // Per-workspace agent panes: refine each pane's status from its
                // screen and attach a relayable prompt.
                val workspaces = sessions.map { s ->
                    Workspace(s, panes.filter { it.target.guard.name == s.name && it.target.guard.created == s.created }
                        .distinctBy { it.target.paneId }.mapNotNull { pane ->
                            Inbox.refine(pane) { pollScreen(host, it) }?.let { a ->
                                AgentPane(pane, a, Inbox.prompt(pane) { pollScreen(host, it) })
                            }
                        })
                }
                // Claude panes not already resolved above get one joined
                // capture each. A failed capture leaves the pane in neither
                // set; a failed scan skips the loop entirely.
                val resolvedAgents = workspaces.flatMap { it.agents }
                    .filter { it.status.waiting || it.prompt != null }
                    .map { it.pane.target.paneId }.toSet()
                // Insertion order follows the scan order of the panes.
                val ready = LinkedHashSet<String>(); val working = LinkedHashSet<String>()
                if (scan.exit == 0) {
                    // One capture per pane id, even if the scan lists a pane more than once.
                    for (p in panes.distinctBy { it.target.paneId }) {
                        if (Agents.candidate(p) != AgentKind.CLAUDE) continue
                        // Panes already waiting or holding a prompt are skipped, so they never
                        // cost a second capture.
                        if (p.target.paneId in resolvedAgents) continue
                        val command = TmuxProtocol.agentJoinedCaptureCommand(p.target) ?: continue
                        // A nonzero exit gives null, so the pane is left out of both sets for this
                        // tick.
                        val screen = pollScreen(host, command) ?: continue   // no-data tick
                        when (Agents.claudeStatus(screen)) {
                            false -> ready.add(p.target.paneId)
                            true -> working.add(p.target.paneId)
                            null -> Unit   // no positive or negative signal
                        }
                    }
                }
                HostState(
                    workspaces = workspaces, note = note, scanned = scan.exit == 0, panes = panes,
                    claudeIdle = ready, claudeWorking = working, busyShells = busyShells,
                )
            }
        }
}

private fun pollScreen(host: Host, command: String): String? = host.exec(command).takeIf { it.exit == 0 }?.stdout
