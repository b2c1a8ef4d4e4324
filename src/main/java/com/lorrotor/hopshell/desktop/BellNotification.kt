package com.lorrotor.hopshell.desktop

/** Raises a desktop notification for a bell rung in [t]. */
suspend fun bellNotification(t: Tab) {
    // The process result is discarded, so the notification's outcome is never reported.
    runProcess(
        Inbox.notifyArgs(
            "Bell in ${t.title}",
            t.host.title,
        ),
        LocalHost.childEnv(),
        5L,
    )
}
