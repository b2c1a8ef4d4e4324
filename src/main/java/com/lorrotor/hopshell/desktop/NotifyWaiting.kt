/*
 * Raises a desktop notification that an item is waiting, showing where it waits.
 */
package com.lorrotor.hopshell.desktop

internal suspend fun notifyWaiting(waiting: Waiting) {
    runProcess(Inbox.notifyArgs("${waiting.label} is waiting", waiting.where), LocalHost.childEnv(), 5)
}
