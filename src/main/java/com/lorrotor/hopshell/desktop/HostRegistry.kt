package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Polling interval of every host. */
const val POLL_MS = 3_000L

/** Past this long without a poll, the tray says how long ago it synced. */
const val STALE_MS = 60_000L

/** How long the set of workspaces that came back must hold before it is shown. */
const val RESTORE_SETTLE_MS = 2_000L

fun now(): Long = System.currentTimeMillis()

/** A value only once it stayed unchanged for [ms]. */
@OptIn(FlowPreview::class)
fun <T> Flow<T>.sustainedBy(ms: Long): Flow<T> = distinctUntilChanged().debounce(ms)

/** A watched agent that went from working to done. */
data class FinishEvent(val pane: Agents.Pane, val finish: Finished, val lifetimeMs: Long)

/**
 * This machine plus the saved SSH hosts, each polled every 3 seconds into its [HostState]. Finishes
 * of watched agents come out as [events]; a workspace whose name comes back on a host after it was
 * gone comes out as [rebounds].
 */
class HostRegistry(private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)) {
    val hosts: SnapshotStateList<Host> = mutableStateListOf<Host>(LocalHost).apply {
        addAll(HostStore.load().mapNotNull { runCatching { SshHost(it) }.getOrNull() })
    }
    val states = mutableStateMapOf<String, HostState>()

    /** Bumped when a host is removed or disconnected, so results from before are dropped. */
    val epochs = mutableMapOf<String, Int>()
    val quitting = mutableStateOf(false)

    /** Finished agents of the last hour, newest first. */
    val finished = mutableStateListOf<Finished>()
    val tracker = AgentFinish.Tracker()

    /** "Tell me when this finishes": host id → (pane key → the command watched there, as [resolveFinishMark] gives them). */
    val finishMarks = mutableMapOf<String, MutableMap<String, String>>()

    val snapshot: Map<Host, HostState>
        get() = hosts.mapNotNull { h -> states[h.id]?.let { h to it } }.toMap()

    private val lastPoll = MutableStateFlow(now())
    val lastPollMs: StateFlow<Long> = lastPoll

    private val finishes = MutableSharedFlow<FinishEvent>(extraBufferCapacity = 64)
    val events: Flow<FinishEvent> = finishes

    /** Agents that started waiting since their host's last poll. */
    private val arrived = MutableSharedFlow<Waiting>(extraBufferCapacity = 64)
    val arrivals: Flow<Waiting> = arrived
    private val announcer = Inbox.Announcer()

    private val back = MutableSharedFlow<Pair<Host, String>>(extraBufferCapacity = 64)
    val rebounds: Flow<Pair<Host, String>> = back
    private val backNow = MutableStateFlow<Collection<Pair<Host, String>>>(emptySet())
    val rebounded: Flow<Collection<Pair<Host, String>>> = backNow

    /** Workspace names each host listed at its last poll. */
    private val listed = mutableMapOf<String, Set<String>>()

    init {
        scope.launch {
            while (isActive && !quitting.value) {
                pollAll()
                delay(POLL_MS)
            }
        }
    }

    /** Polls every host once, side by side. */
    suspend fun pollAll() {
        val all = hosts.toList()
        val results = all.map { h ->
            val epoch = epochs[h.id] ?: 0
            scope.async { Triple(h, epoch, checkHost(h, shellCheck = finishMarks[h.id].orEmpty().isNotEmpty())) }
        }.awaitAll()
        val came = mutableListOf<Pair<Host, String>>()
        for ((h, epoch, st) in results) {
            if (!isLive(hosts, quitting, epochs, h, epoch)) continue
            states[h.id] = st
            if (st.connected) came += comeBack(h, st)
            // A host that comes back starts a new baseline, so what already waited there is not announced.
            val waiting = waitingOn(h, st)
            if (st.connected) announcer.fresh(h.id, waiting).forEach { arrived.tryEmit(it) } else announcer.forget(h.id)
            track(h, st, waiting)
        }
        backNow.value = came.toSet()
        came.forEach { back.tryEmit(it) }
        lastPoll.value = now()
    }

    /** Names a host listed before and then lost; one that is listed again has come back. */
    private val away = mutableMapOf<String, MutableSet<String>>()

    private fun comeBack(h: Host, st: HostState): List<Pair<Host, String>> {
        val names = st.workspaces.map { it.session.name }.toSet()
        val gone = away.getOrPut(h.id) { mutableSetOf() }
        gone += listed.put(h.id, names).orEmpty() - names
        val back = names.filter { it in gone }
        gone -= back.toSet()
        return back.map { h to it }
    }

    /** Feeds the finish tracker and reports each finish once. */
    private fun track(h: Host, st: HostState, waitingRows: List<Waiting>) {
        val prefix = "${h.id}:"
        if (!st.connected || !st.scanned) return tracker.breakIdle(prefix)
        val present = st.panes.associateBy { finishTrackKey(h.id, it) }
        val marks = finishMarks[h.id]
        // A watched pane stays watched once its command ends and it is back at a prompt; one that is gone is dropped.
        marks?.keys?.retainAll(present.keys)
        val optIn = marks.orEmpty().keys.toSet()
        val waiting = waitingRows.map { it.agent.pane.target.paneId }.toSet()
        val seen = AgentFinish.observe(present, waiting, st.claudeIdle, optIn, st.claudeWorking, st.busyShells)
        for ((key, worked) in tracker.update(prefix, seen, now())) {
            val pane = present[key] ?: continue
            val finish = Finished(h, pane, AgentFinish.label(pane, marks?.get(key)), AgentFinish.detail(pane), worked, now())
            // A watch ends with the finish it asked for.
            marks?.remove(key)
            finished.removeAll { it.track == finish.track }
            finished.add(0, finish)
            finishes.tryEmit(FinishEvent(pane, finish, worked))
        }
        finished.removeAll { finishExpired(it.at, now()) }
    }

    /** Adds a saved host, or false for an invalid or repeated one. */
    fun add(profile: HostProfile): Boolean {
        if (!profile.valid || hosts.any { it.title == profile.name }) return false
        hosts += SshHost(profile)
        saveHosts()
        return true
    }

    private fun saveHosts() = HostStore.save(hosts.filterIsInstance<SshHost>().map { it.profile })

    /** Forgets a host: its state, its tags, its entry in hosts.tsv. */
    fun remove(host: SshHost) {
        hosts.remove(host)
        epochs[host.id] = (epochs[host.id] ?: 0) + 1
        states.remove(host.id)
        listed.remove(host.id)
        away.remove(host.id)
        tracker.forget("${host.id}:")
        announcer.forget(host.id)
        saveHosts()
    }
}

/** Whether a result for [host] from [epoch] still counts. */
fun isLive(hosts: List<Host>, quitting: State<Boolean>, hostEpochs: Map<String, Int>, host: Host, epoch: Int): Boolean =
    !quitting.value && host in hosts && (hostEpochs[host.id] ?: 0) == epoch

/** Bells on a host the user is not looking at: one per workspace with a ringing window. */
fun unseenBellCount(hostId: String, st: HostState, focused: Boolean): Int =
    if (focused || !st.connected) 0
    else st.workspaces.count { w -> st.panes.any { it.bell && it.target.guard.name == w.session.name } }

/** Agents waiting for input on every host. */
fun waitingCount(snapshot: Map<Host, HostState>): Int = snapshot.entries.sumOf { (h, st) -> waitingOn(h, st).size }
