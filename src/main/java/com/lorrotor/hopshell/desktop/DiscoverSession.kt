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

/**
 * Creates the tmux session, then sends the snippet to it. Returns
 * `(createResult, sendResult, locatedSession)`; `sendResult` is null when tmux create
 * failed or wrote to stderr, so nothing is sent.
 */
internal fun discoverSession(
    host: Host,
    name: String,
    folder: String,
    valid: Snippet,
): Triple<ExecResult, ExecResult?, TmuxSession?> {
    val created = host.exec(Launcher.createCommand(name, folder)!!)
    val sent = if (created.exit == 0 && created.stderr.isBlank()) {
        Launcher.send(host, created.stdout, valid)
    } else null
    // On a failed create, classify the create result itself rather than querying tmux.
    val load =
        if (created.exit == 0 && created.stderr.isBlank()) host.exec(TmuxProtocol.guardQueryCommand(name)!!) else created
    // Null unless discovery yields sessions with exactly one matching this name; duplicate names
    // also give null.
    val located = (TmuxProtocol.classifyDiscovery(load.exit, load.stdout, load.stderr) as? TmuxProtocol.Discovery.Sessions)
        ?.sessions?.singleOrNull { it.name == name }
    return Triple(created, sent, located)
}
