/*
 * Polls the host state, giving null instead of throwing when polling fails.
 */
package com.lorrotor.hopshell.desktop

internal fun pollHostOrNull(host: Host): HostState? = runCatching { poll(host) }.getOrNull()
