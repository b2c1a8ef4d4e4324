/*
 * Opens and closes SSH port forwards for a host, keeping each host's forwards, busy flag, problem
 * text and epoch in AppState maps keyed by host id. startForward validates, marks the host busy,
 * then runs ssh on the IO dispatcher under a per-host lock it shares with stopForward, so two ssh
 * runs for one host never overlap. A start saves the host's epoch before launching and records its
 * forward only if the epoch is unchanged afterwards. clearForwards bumps that epoch, which makes
 * any start still under way discard its result.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Opens a forward to [remoteHost]:[remotePort] over [host]'s connection; a problem shows in the dialog. */
fun AppState.startForward(host: SshHost, remoteHost: String, remotePort: String, localPort: String) {
    val id = host.id
    // The count of existing forwards goes to validate; any exception it throws becomes the host's
    // problem text, and the host is never marked busy.
    val (port, local) = runCatching { ForwardPolicy.validate(remoteHost, remotePort, localPort, forwards[id].orEmpty().size) }
        .getOrElse { forwardProblems[id] = it.message; return }
    // Saved before the launch and compared after the ssh run; getOrPut gives a first-time host a
    // counter starting at 0.
    val epoch = forwardEpochs.getOrPut(id) { AtomicInteger() }.get()
    forwardBusy[id] = true
    forwardProblems[id] = null
    scope.launch {
        val made = withContext(Dispatchers.IO) {
            runCatching {
                // One lock object per host id, the same one stopForward takes.
                synchronized(forwardLocks.getOrPut(id) { Any() }) {
                    // With no local port given, one is derived from the remote port.
                    val f = Forward(local ?: ForwardPolicy.auto(port), remoteHost, port, host.forwardSocket())
                    val r = runProcess(host.forwardArgs(f), LocalHost.childEnv(), 10)
                    // A nonzero exit throws with stderr trimmed and cut to 150 characters, or a
                    // fixed message when stderr is blank; runCatching turns it into a failure.
                    check(r.exit == 0) { r.stderr.trim().take(150).ifEmpty { "ssh could not open the forward." } }
                    f
                }
            }
        }
        // Busy is cleared before the epoch test, so even a dropped start leaves the host idle.
        forwardBusy.remove(id)
        // A disconnect meanwhile dropped this host's forwards, this one with them.
        if (forwardEpochs[id]?.get() != epoch) return@launch
        made.onSuccess { forwards[id] = forwards[id].orEmpty() + it }.onFailure { forwardProblems[id] = it.message }
    }
}

fun AppState.stopForward(host: SshHost, forward: Forward) {
    forwardBusy[host.id] = true
    scope.launch {
        val r = withContext(Dispatchers.IO) {
            synchronized(forwardLocks.getOrPut(host.id) { Any() }) { runProcess(host.forwardArgs(forward, cancel = true), LocalHost.childEnv(), 10) }
        }
        forwardBusy.remove(host.id)
        // Only a zero exit removes the forward from the list.
        if (r.exit == 0) forwards[host.id] = forwards[host.id].orEmpty() - forward
        else forwardProblems[host.id] = r.stderr.trim().take(150).ifEmpty { "ssh could not stop the forward." }
    }
}

/**
 * Forgets [host]'s forwards once its connection is gone (they went with it): any start still under
 * way is dropped, and its dialog closes.
 */
fun clearForwards(
    forwards: MutableMap<String, List<Forward>>,
    forwardBusy: MutableMap<String, Boolean>,
    forwardProblems: MutableMap<String, String?>,
    forwardCleaning: MutableMap<String, Int>,
    forwardEpochs: MutableMap<String, AtomicInteger>,
    forwardHost: MutableState<SshHost?>,
    quitting: MutableState<Boolean>,
    forwardLocks: MutableMap<String, Any>,
    application: ApplicationScope,
    hosts: MutableList<Host>,
    states: MutableMap<String, HostState>,
    error: MutableState<String?>,
    host: SshHost,
) {
    // Incrementing makes every pending start's saved epoch stale, so the check after its ssh run
    // discards the result.
    forwardEpochs.getOrPut(host.id) { AtomicInteger() }.incrementAndGet()
    forwards.remove(host.id)
    forwardBusy.remove(host.id)
    forwardProblems.remove(host.id)
    forwardCleaning.remove(host.id)
    // The forward dialog is closed only when it is showing this host.
    if (forwardHost.value == host) forwardHost.value = null
}

fun AppState.clearForwards(host: SshHost) = clearForwards(
    forwards, forwardBusy, forwardProblems, forwardCleaning, forwardEpochs, forwardHost, quitting, forwardLocks,
    application, hosts, states, error, host,
)
