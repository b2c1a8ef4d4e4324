/*
 * Maps each selected host, in order, to its pairing result.
 */
package com.lorrotor.hopshell.desktop

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.pairPageResults(selected: List<Host>, mac: Pairing.PairHost): List<Pair<Host, Result<Pairing.PairHost>>> {
    // LocalHost reuses mac and fails unless it is valid; other hosts are cast to SshHost and
    // resolved.
    return selected.map { h ->
        h to if (h == LocalHost) { runCatching { require(mac.valid) { "invalid host" }; mac } } else Pairing.resolve(h as SshHost)
    }
}
