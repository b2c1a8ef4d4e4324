/*
 * Raises a desktop notification that an entry finished, with where it ran (its detail, or the
 * guard's name when the detail is blank) and how long it worked.
 */
package com.lorrotor.hopshell.desktop

internal suspend fun notifyFinished(entry: Finished, worked: Long, guard: TmuxProtocol.TmuxGuard) {
    val where = entry.detail.ifBlank { guard.name }
    runProcess(Inbox.notifyArgs("${entry.label} finished", "$where · ${AgentFinish.ran(worked)}"), LocalHost.childEnv(), 5)
}
