package com.lorrotor.hopshell.desktop

internal suspend fun discoverSession(
    host: Host, create: String, name: String,
): Pair<ExecResult, TmuxSession?> {
    val made = host.exec(create)
    // The query runs only after creation exits 0; otherwise the create result itself is
    // classified.
    val q = if (made.exit == 0) host.exec(TmuxProtocol.guardQueryCommand(name.trim())!!) else made
    val sessions = (TmuxProtocol.classifyDiscovery(q.exit, q.stdout, q.stderr) as? TmuxProtocol.Discovery.Sessions)?.sessions
    // A session is returned only when discovery yields exactly one.
    return made to sessions?.singleOrNull()
}
