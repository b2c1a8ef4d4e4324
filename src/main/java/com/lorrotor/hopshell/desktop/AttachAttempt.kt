package com.lorrotor.hopshell.desktop

/**
 * Tries to attach without throwing: any failure becomes [Attach.Refused]
 * carrying the error message.
 */
suspend fun attachAttempt(
    host: Host,
    guard: TmuxProtocol.TmuxGuard,
): Attach = runCatching { host.attach(guard) }.getOrElse { error ->
    Attach.Refused(error.message ?: "attach failed")
}
