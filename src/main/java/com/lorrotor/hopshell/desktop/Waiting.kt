/*
 * Pairs one agent pane with its host and session, and derives inbox keys and display text from
 * them.
 */
package com.lorrotor.hopshell.desktop

/** An agent awaiting input — the inbox unit. */
data class Waiting(val host: Host, val session: TmuxSession, val agent: AgentPane) {
    val key: String get() = Inbox.requestKey(host.id, agent.pane)
    /**
     * Joins host id, pane server and pane id with pipes, whereas key comes from Inbox.requestKey.
     */
    val paneKey: String get() = "${host.id}|${agent.pane.server}|${agent.pane.target.paneId}"
    val label: String get() = agent.status.label
    val where: String get() = "${session.name} · ${host.title}"
}
