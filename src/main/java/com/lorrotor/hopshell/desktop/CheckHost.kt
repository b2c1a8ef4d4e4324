/*
 * Polls a host and turns any thrown failure into a HostState whose note is the error message or a
 * fallback naming the host.
 */
package com.lorrotor.hopshell.desktop

suspend fun checkHost(host: Host, shellCheck: Boolean): HostState =
    runCatching { poll(host, shellCheck) }.getOrElse {
        HostState(note = it.message ?: "Could not check ${host.title}")
    }
