package com.lorrotor.hopshell.desktop

/** Map-key for a finished row's runtime occurrence: host + server +
 * exact pane id. */
fun finishTrackKey(hostId: String, pane: Agents.Pane): String =
    "$hostId:${pane.server}:${pane.target.paneId}"

/** Resolve a finish-tracked guard mark (`host:name:created`) to the present
 * panes that are still the mark's occurrence and are no longer an agent and
 * no longer an idle shell.  The result maps each present key to that pane's
 * command; it is empty when nothing qualifies.
 *
 * Identity is the full mark, not the shared name: several live panes can
 * share one guard name, and only those whose whole mark matches count.
 */
fun resolveFinishMark(
    mark: String,
    hostId: String,
    memberships: List<Agents.Pane>,
    present: Map<String, Agents.Pane>,
    busyShells: Set<String> = emptySet(),
): Map<String, String> {
    // Memberships for this mark whose pane has left the agent and is not an idle shell.
    val finished = memberships.filter {
        "$hostId:${it.target.guard.name}:${it.target.guard.created}" == mark &&
            !AgentFinish.idleShell(it, busyShells) &&
            !AgentFinish.isAgent(it.command)
    }
    // Each must still be a present pane, matched by its host, server and exact pane id.
    val matches = finished
        .mapNotNull { m -> present.entries.firstOrNull { it.key == finishTrackKey(hostId, m) } }
        .distinctBy { it.key }
    // Repeated present keys were already dropped, so each key maps to one command. No qualifying
    // membership, or none still present, gives an empty map.
    return matches.associate { it.key to it.value.command }
}

/** A tracked guard expires an hour after its watch ended. */
fun finishExpired(at: Long, now: Long): Boolean = now - at > 3_600_000L
