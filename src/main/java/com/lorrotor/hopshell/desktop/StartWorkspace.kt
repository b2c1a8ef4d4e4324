/*
 * Creates a tmux workspace for a host off the main thread, then reports the outcome through shared
 * Compose state and, when the new session is found, hands it to openWhenLive with the caller's
 * state. discoverSession returns three results: the creation result, the typing result and the
 * located session, and the last two may be null. If the app is quitting, the host was removed, or
 * it is marked disconnected, the result is dropped without any message. Whatever happens, the
 * host's entry in starting is cleared at the end.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.window.ApplicationScope
import java.awt.Window
import java.io.File
import java.util.IdentityHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startWorkspace(hosts: SnapshotStateList<Host>, host: Host, states: SnapshotStateMap<String, HostState>, name: String, epoch: Int, starting: SnapshotStateMap<String, Boolean>, folder: String, valid: Snippet, quitting: MutableState<Boolean>, error: MutableState<String?>, launchNote: MutableState<Message?>, hostEpochs: MutableMap<String, Int>, tabs: SnapshotStateList<Tab>, page: MutableState<Page?>, application: ApplicationScope, attaching: MutableSet<Triple<String, TmuxProtocol.TmuxGuard, Tab>>, scope: CoroutineScope, disconnecting: MutableSet<String>, aiHistory: SnapshotStateMap<Tab, List<AiEntry>>, selected: MutableState<Tab?>, quickTab: MutableState<Tab?>, explaining: MutableState<Pair<ExplainRequest, Tab>?>, reviewing: MutableState<ReviewRequest?>, changes: SnapshotStateMap<Triple<Host, String, Long>, Int>, visible: MutableState<Boolean>, frame: MutableState<Window?>, prefs: MutableState<Prefs>, home: File, hookEpochs: MutableMap<String, Int>, hookStates: SnapshotStateMap<String, HookInstall.State>, installingHooks: SnapshotStateMap<String, Boolean>, fileViews: SnapshotStateMap<String, FilesView>, fileEpochs: IdentityHashMap<SshHost, Int>, browseEpochs: IdentityHashMap<SshHost, Int>, fileClients: IdentityHashMap<SshHost, SftpClient>, replacements: IdentityHashMap<SshHost, CompletableFuture<Boolean>>, finishTracker: AgentFinish.Tracker, finishMarks: MutableMap<String, MutableMap<String, String>>, finished: SnapshotStateList<Finished>, installedAgents: SnapshotStateMap<String, Set<String>>, installedAt: MutableMap<String, Long>, installedGen: MutableMap<String, Int>, forwards: SnapshotStateMap<String, List<Forward>>, forwardBusy: SnapshotStateMap<String, Boolean>, forwardProblems: SnapshotStateMap<String, String?>, forwardCleaning: SnapshotStateMap<String, Int>, forwardEpochs: MutableMap<String, AtomicInteger>, forwardHost: MutableState<SshHost?>, forwardLocks: MutableMap<String, Any>) {
    try {
        // The three-part result comes from one IO-bound call, so the checks below run after it,
        // when the UI state may have changed.
        val (made, sent, found) = withContext(Dispatchers.IO) { discoverSession(host, name, folder, valid) }
        if (quitting.value || host !in hosts) return
        // Only an explicit false stops here; a host with no entry in states continues.
        if (states[host.id]?.connected == false) return
        // Any stderr output counts as failure, even with exit code 0.
        if (made.exit != 0 || made.stderr.isNotBlank()) {
            // Runs of line breaks become single spaces and the text is cut to 150 characters, so
            // exit 1 with empty stderr reads "Could not create the workspace: tmux did not
            // answer".
            error.value = "Could not create the workspace: ${made.stderr.trim().replace(Regex("[\r\n]+"), " ").take(150).ifEmpty { "tmux did not answer" }}"
            return
        }
        // This note does not stop the tab from opening; a null result, a nonzero exit or any
        // stdout all mean the command was not typed.
        if (sent == null || sent.exit != 0 || sent.stdout.trim().isNotEmpty())
            launchNote.value = Message("Workspace $name is ready, but the command was not typed${Launcher.notTypedWhy(host, sent)}.", Tone.Info)
        // A send exit of -1 adds the hint from Launcher.mayStillType.
        if (found == null)
            error.value = "Could not find the new workspace $name.${if (sent?.exit == -1) " ${Launcher.mayStillType(host)}." else ""}"
        else
            openWhenLive(states, hosts, quitting, hostEpochs, tabs, page, application, attaching, scope, disconnecting, error, aiHistory, selected, quickTab, explaining, reviewing, changes, visible, frame, prefs, home, hookEpochs, hookStates, installingHooks, fileViews, fileEpochs, browseEpochs, fileClients, replacements, finishTracker, finishMarks, finished, installedAgents, installedAt, installedGen, forwards, forwardBusy, forwardProblems, forwardCleaning, forwardEpochs, forwardHost, forwardLocks, host, found, epoch)
    } catch (t: CancellationException) {
        // CancellationException is an Exception, so it must be rethrown before the generic catch
        // reports it.
        throw t
    } catch (t: Exception) {
        error.value = "Could not start the agent: ${t.message}"
    } finally {
        // Runs on early returns and cancellation too.
        starting.remove(host.id)
    }
}
