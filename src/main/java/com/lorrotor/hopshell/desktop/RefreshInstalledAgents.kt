/*
 * Probes a host for installed preset agents and stores the result in a shared map keyed by host
 * id. The result is dropped when the host is no longer live or a newer probe generation has been
 * started for it.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshInstalledAgents(
    host: Host,
    epoch: Int,
    installedGen: Map<String, Int>,
    gen: Int,
    installedAgents: SnapshotStateMap<String, Set<String>>,
    hosts: SnapshotStateList<Host>,
    quitting: MutableState<Boolean>,
    hostEpochs: MutableMap<String, Int>,
) {
    // The probe runs on the IO dispatcher so the calling context is not held while it waits.
    val probed = withContext(Dispatchers.IO) { findInstalled(host) }
    val installed = probed?.takeIf { it.exit == 0 }?.let { Launcher.parseInstalled(it.stdout) }
    if (!isLive(hosts, quitting, hostEpochs, host, epoch)) return

    // A newer probe for this host supersedes this result.
    val current = installedGen[host.id] ?: 0
    if (current != gen) return

    // A failed probe, a nonzero exit or an empty list all remove the entry, so stale agents do not
    // linger.
    if (installed.isNullOrEmpty()) {
        installedAgents.remove(host.id)
    } else {
        installedAgents[host.id] = installed
    }
}

/** Which preset agents [host] has; null when the probe could not run. */
internal fun findInstalled(host: Host): ExecResult? =
    runCatching { host.exec(Launcher.installedCommand(), 15) }.getOrNull()
