package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.zxing.common.BitMatrix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one resolve request. Results from an older request are dropped, and only the current one
 * clears busy and fills the page.
 */
internal suspend fun pairPageResolve(
    request: Int,
    selected: List<Host>,
    mac: Pairing.PairHost,
    gen: MutableState<Int>,
    busy: MutableState<Boolean>,
    resolved: MutableState<Map<String, Pairing.PairHost>>,
    macTitle: String,
    omitted: MutableState<List<String>>,
    openPick: Pair<Host, String>?,
    checks: SnapshotStateMap<String, Boolean>,
    qr: MutableState<BitMatrix?>,
    problem: MutableState<String?>,
) {
    // Resolve off the UI thread.
    val got = withContext(Dispatchers.IO) { pairPageResults(selected, mac) }
    // A newer request has started since; this result is stale.
    if (request != pairPageGeneration(gen)) return
    // A stale return above leaves busy alone, so the newer request still owns it.
    setPairPageBusy(busy, false)

    // Failed hosts are left out, so this map holds only hosts that resolved, keyed by id.
    setPairPageResolved(resolved, got.mapNotNull { (host, r) ->
        r.getOrNull()?.let { host.id to it }
    }.toMap())
    // Each failure reads "title (reason)", with the local host shown as macTitle.
    setPairPageOmitted(omitted, got.mapNotNull { (host, r) ->
        r.exceptionOrNull()?.let { "${if (host == LocalHost) macTitle else host.title} (${it.message ?: "could not resolve"})" }
    })

    // A throw here, too much to encode say, is a problem we print.
    runCatching {
        val code = Pairing.payload(got.mapNotNull { it.second.getOrNull() },
            // The workspace is only opened when its host is ticked and resolved.
            openPick?.let { (host, ws) ->
                require(checks[host.id] == true) { "Tick the workspace's host too" }
                // This reads the map set above, so that set must come first.
                if (host.id in pairPageResolved(resolved))
                    Pairing.Open(if (host == LocalHost) macTitle else host.title, ws)
                else null
            })
        // A null matrix means the payload did not fit in one code.
        Pairing.matrix(code) ?: error("Too much for one code. Tick fewer hosts.")
    }.onSuccess { setPairPageQr(qr, it) }.onFailure { setPairPageProblem(problem, it.message); setPairPageQr(qr, null) }
}
