/*
 * Runs a command; any thrown error becomes an exit -1 result carrying its message.
 */
package com.lorrotor.hopshell.desktop

internal fun execOrError(host: Host, command: String): ExecResult =
    runCatching { host.exec(command) }.getOrElse { ExecResult(-1, "", it.message ?: "") }
