/*
 * Sends the launch command for a newly made window and then hands the session to openWhenLive,
 * keeping the host marked as starting until both steps end. The command runs on the IO dispatcher,
 * and its result decides whether an info note about the untyped command goes into launchNote.
 * Almost every parameter is shared UI or connection state that passes unchanged into openWhenLive,
 * which gets host, session and epoch last. The host's entry in starting, keyed by host id, is
 * removed in a finally block.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Types the launch command into the new window off the UI thread, notes when it
 * was not typed, then opens the session once it is live. The host's starting
 * flag is always cleared.
 */
internal suspend fun sendAndOpenWhenLive(
    session: TmuxSession,
    host: Host,
    epoch: Int,
    starting: SnapshotStateMap<String, Boolean>,
    made: ExecResult,
    valid: Snippet,
    launchNote: MutableState<Message?>,
    states: SnapshotStateMap<String, HostState>,
    hosts: SnapshotStateList<Host>,
    quitting: MutableState<Boolean>,
    hostEpochs: MutableMap<String, Int>,
    tabs: SnapshotStateList<Tab>,
    page: MutableState<Page?>,
    application: ApplicationScope,
    attaching: MutableSet<Triple<String, TmuxProtocol.TmuxGuard, Tab>>,
    scope: CoroutineScope,
    disconnecting: MutableSet<String>,
    error: MutableState<String?>,
    aiHistory: SnapshotStateMap<Tab, List<AiEntry>>,
    selected: MutableState<Tab?>,
    quickTab: MutableState<Tab?>,
    explaining: MutableState<Pair<ExplainRequest, Tab>?>,
    reviewing: MutableState<ReviewRequest?>,
    changes: SnapshotStateMap<Triple<Host, String, Long>, Int>,
    visible: MutableState<Boolean>,
    frame: MutableState<Window?>,
    prefs: MutableState<Prefs>,
    home: File,
    hookEpochs: MutableMap<String, Int>,
    hookStates: SnapshotStateMap<String, HookInstall.State>,
    installingHooks: SnapshotStateMap<String, Boolean>,
    fileViews: SnapshotStateMap<String, FilesView>,
    fileEpochs: IdentityHashMap<SshHost, Int>,
    browseEpochs: IdentityHashMap<SshHost, Int>,
    fileClients: IdentityHashMap<SshHost, SftpClient>,
    replacements: IdentityHashMap<SshHost, CompletableFuture<Boolean>>,
    finishTracker: AgentFinish.Tracker,
    finishMarks: MutableMap<String, MutableMap<String, String>>,
    finished: SnapshotStateList<Finished>,
    installedAgents: SnapshotStateMap<String, Set<String>>,
    installedAt: MutableMap<String, Long>,
    installedGen: MutableMap<String, Int>,
    forwards: SnapshotStateMap<String, List<Forward>>,
    forwardBusy: SnapshotStateMap<String, Boolean>,
    forwardProblems: SnapshotStateMap<String, String?>,
    forwardCleaning: SnapshotStateMap<String, Int>,
    forwardEpochs: MutableMap<String, AtomicInteger>,
    forwardHost: MutableState<SshHost?>,
    forwardLocks: MutableMap<String, Any>,
) {
    // The try/finally makes sure that a throw or a coroutine cancellation in sending or opening
    // still removes the host's starting entry.
    try {
        val sent =
            withContext(Dispatchers.IO) {
                // Runs on Dispatchers.IO so the wait for the remote command does not block the
                // caller's thread, and a null result means nothing usable came back.
                sendCommand(host, made, valid)
            }
        // Any of three cases counts as not typed: a null result, a non-zero exit, or stdout that
        // is not blank. For example, exit 0 with stdout "\n" counts as typed because trimming
        // leaves it empty, while exit 0 with "oops" does not.
        if (sent == null || sent.exit != 0 || sent.stdout.trim().isNotEmpty())
            // Setting the note does not stop the flow, so the session is still opened; the text
            // from notTypedWhy is inserted just before the closing period.
            launchNote.value =
                Message(
                    "A window is ready in ${session.name}, but the command was not typed${Launcher.notTypedWhy(host, sent)}.",
                    Tone.Info,
                )
        // Arguments are positional, so their order must match openWhenLive's parameter list.
        openWhenLive(
            states,
            hosts,
            quitting,
            hostEpochs,
            tabs,
            page,
            application,
            attaching,
            scope,
            disconnecting,
            error,
            aiHistory,
            selected,
            quickTab,
            explaining,
            reviewing,
            changes,
            visible,
            frame,
            prefs,
            home,
            hookEpochs,
            hookStates,
            installingHooks,
            fileViews,
            fileEpochs,
            browseEpochs,
            fileClients,
            replacements,
            finishTracker,
            finishMarks,
            finished,
            installedAgents,
            installedAt,
            installedGen,
            forwards,
            forwardBusy,
            forwardProblems,
            forwardCleaning,
            forwardEpochs,
            forwardHost,
            forwardLocks,
            host,
            session,
            epoch,
        )
    } finally {
        // Removing a key that is already gone changes nothing, so this is harmless if the delayed
        // clear has already removed it.
        starting.remove(host.id)
    }
}
