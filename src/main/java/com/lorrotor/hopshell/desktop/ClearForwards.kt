package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Drops [host]'s port forwards once it is disconnected: each is cancelled on its master, best effort, and
 * forgotten; work begun for the host before is void, and a forward dialog open for it closes.
 */
fun clearForwards(
    forwards: MutableMap<String, List<Forward>>, forwardBusy: MutableMap<String, Boolean>, forwardProblems: MutableMap<String, String>,
    forwardCleaning: MutableMap<String, Int>, forwardEpochs: MutableMap<String, AtomicInteger>, forwardHost: MutableState<SshHost?>,
    quitting: MutableState<Boolean>, forwardLocks: MutableMap<String, Any>, openWindow: ApplicationScope, hosts: MutableList<Host>,
    states: MutableMap<String, HostState>, error: MutableState<String?>, host: SshHost,
) {
    forwardEpochs.getOrPut(host.id) { AtomicInteger() }.incrementAndGet()
    val gone = forwards.remove(host.id).orEmpty()
    forwardBusy.remove(host.id)
    forwardProblems.remove(host.id)
    if (forwardHost.value == host) forwardHost.value = null
    if (gone.isEmpty()) return
    forwardCleaning[host.id] = gone.size
    thread(isDaemon = true, name = "forward-clear") {
        gone.forEach { runProcess(host.forwardArgs(it, cancel = true), LocalHost.childEnv(), 5) }
        forwardCleaning.remove(host.id)
    }
}
