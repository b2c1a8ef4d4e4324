package com.lorrotor.hopshell.desktop

/** Types the command into the new workspace. */
internal suspend fun sendCommand(host: Host, made: ExecResult, valid: Snippet): ExecResult? {
    // Passes the creation step's stdout unchanged to Launcher.send.
    return Launcher.send(host, made.stdout, valid)
}
