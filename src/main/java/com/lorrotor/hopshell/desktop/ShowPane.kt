/*
 * Selects the waiting agent's pane; a missing command, an exception or a nonzero exit yields
 * false.
 */
package com.lorrotor.hopshell.desktop

internal suspend fun showPane(w: Waiting): Boolean {
    val cmd = TmuxProtocol.selectPaneCommand(w.agent.pane.target) ?: return false
    return runCatching { w.host.exec(cmd).exit == 0 }.getOrDefault(false)
}
