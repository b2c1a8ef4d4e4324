package com.lorrotor.hopshell.desktop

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
