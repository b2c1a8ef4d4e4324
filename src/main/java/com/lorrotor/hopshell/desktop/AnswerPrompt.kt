/*
 * Answers an agent's waiting prompt with allow or deny, then logs it at the front of the recent
 * list and stores a fresh poll of the host's state. Blocking calls run on the IO dispatcher, and
 * shared maps are updated afterwards on the caller's context.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import java.time.LocalTime
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Answers the waiting prompt, records it in the recent list and reloads that host's state.
 * The pane is always released from [answering] when done, even on failure.
 */
suspend fun answerPrompt(
    hosts: MutableList<Host>, w: Waiting, recent: MutableList<Recent>, allow: Boolean, epoch: Int,
    states: MutableMap<String, HostState>, answering: MutableMap<String, Boolean>, quitting: MutableState<Boolean>, error: MutableState<String?>,
    forwards: MutableMap<String, List<Forward>>, forwardBusy: MutableMap<String, Boolean>, forwardProblems: MutableMap<String, String?>, forwardCleaning: MutableMap<String, Int>,
    hostEpochs: Map<String, Int>, forwardEpochs: MutableMap<String, AtomicInteger>, forwardHost: MutableState<SshHost?>, forwardLocks: MutableMap<String, Any>,
    application: ApplicationScope,
) {
    try {
        val seen = withContext(Dispatchers.IO) { answered(w, allow) }
        // Quitting or a removed host ends quietly; the finally block still frees the pane.
        if (quitting.value || w.host !in hosts) return
        // A false result means the prompt was no longer the one shown.
        if (seen) error.value = null else {
            error.value = Agents.PROMPT_CHANGED
            return
        }

        // Keeps "HH:mm", e.g. 09:05:00 gives "09:05".
        val at = LocalTime.now().withNano(0).toString().take(5)
        recent.add(0, Recent(at, allow, w.label, w.where, w.agent.prompt?.command))
        // The newest entry is at index 0, so trimming drops the oldest beyond 20.
        while (recent.size > 20) recent.removeAt(recent.lastIndex)

        // A failed poll yields null, so the stored state stays as it was.
        val st = withContext(Dispatchers.IO) { runCatching { poll(w.host) }.getOrNull() }
        // Liveness is rechecked after the poll's suspension against the captured epoch.
        val live = isLive(hosts, quitting, hostEpochs, w.host, epoch)
        val h = w.host
        if (live && st != null) {
            // A host that just dropped its connection loses its forwards.
            if (h is SshHost && states[h.id]?.connected == true && !st.connected) {
                clearForwards(forwards, forwardBusy, forwardProblems, forwardCleaning, forwardEpochs, forwardHost, quitting, forwardLocks, application, hosts, states, error, h)
            }
            states[w.host.id] = st
        }
    } finally {
        answering -= w.paneKey
    }
}
