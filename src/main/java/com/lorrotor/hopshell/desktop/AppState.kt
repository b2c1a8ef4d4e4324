package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.window.ApplicationScope
import com.pty4j.PtyProcess
import java.awt.Window
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/** The main window's state, shared by its views and handlers. */
class AppState(
    val registry: HostRegistry,
    val windows: WorkspaceWindows,
    val files: FilesController,
    val application: ApplicationScope,
    val scope: CoroutineScope,
    val prefs: MutableState<Prefs>,
) {
    val hosts get() = registry.hosts
    val states get() = registry.states
    val hostEpochs get() = registry.epochs
    val quitting get() = registry.quitting
    val home = File(System.getProperty("user.home"))

    val tabs: SnapshotStateList<Tab> = mutableStateListOf()
    val selected = mutableStateOf<Tab?>(null)
    val page = mutableStateOf<Page?>(null)
    /** Set when Settings is to open at its AI section, as from the AI Guide. */
    val settingsAtAi = mutableStateOf(false)
    val error = mutableStateOf<String?>(null)
    val launchNote = mutableStateOf<Message?>(null)
    val tags = mutableStateOf(TagStore.load())
    val focused = mutableStateOf(true)
    val hookStates = mutableStateMapOf<String, HookInstall.State>()
    val installingHooks = mutableStateMapOf<String, Boolean>()

    /** Prompts being answered, by pane key, so one click answers once. */
    val answering = mutableStateMapOf<String, Boolean>()

    /** The answers given from here, newest first. */
    val recent = mutableStateListOf<Recent>()

    /** Since when each agent row shows its state, for its age. */
    val clock = StateClock()

    val ai = mutableStateOf(AiStore.load())
    val pairWorkspace = mutableStateOf<Pair<Host, String>?>(null)

    val forwards = mutableStateMapOf<String, List<Forward>>()
    val forwardBusy = mutableStateMapOf<String, Boolean>()
    val forwardProblems = mutableStateMapOf<String, String?>()
    val forwardCleaning = mutableStateMapOf<String, Int>()
    val forwardEpochs = mutableMapOf<String, AtomicInteger>()
    val forwardHost = mutableStateOf<SshHost?>(null)
    val forwardPort = mutableStateOf("")
    val forwardLocks = mutableMapOf<String, Any>()

    /** The Keychain of the API keys, each provider's key hint, and the providers whose key is being written. */
    val keys = Keychain()
    val keyHints = mutableStateMapOf<String, String>()
    val keyBusy = mutableStateListOf<String>()

    /** Each tab's past AI answers, newest first; the review, the explain or ask and the past answer on show. */
    val aiHistory = mutableStateMapOf<Tab, List<AiEntry>>()
    val reviewing = mutableStateOf<ReviewRequest?>(null)
    val explaining = mutableStateOf<Pair<ExplainRequest, Tab>?>(null)
    val aiShown = mutableStateOf<AiEntry?>(null)

    /** The screen of the waiting agent under the pointer. */
    val preview = mutableStateOf<PanePreview?>(null)

    /** Appearance edits left unsaved in Settings, offered to save. */
    val unsaved = mutableStateOf<Prefs?>(null)

    /** Workspaces being attached, so one click attaches once. */
    val attaching = mutableSetOf<Triple<String, TmuxProtocol.TmuxGuard, Tab>>()
    private val opening = mutableSetOf<Pair<String, TmuxProtocol.TmuxGuard>>()

    // The state the workspace start chain hands on (StartWorkspace, SendAndOpenWhenLive).
    val starting = mutableStateMapOf<String, Boolean>()
    val hookEpochs = mutableMapOf<String, Int>()
    val disconnecting = mutableSetOf<String>()
    val changes = mutableStateMapOf<Triple<Host, String, Long>, Int>()
    val visible = mutableStateOf(true)
    val frame = mutableStateOf<Window?>(null)
    val fileViews get() = files.fileViews
    val fileEpochs get() = files.fileEpochs
    val browseEpochs get() = files.browseEpochs
    val fileClients get() = files.fileClients
    val replacements get() = files.replacements
    val finishTracker get() = registry.tracker
    val finishMarks get() = registry.finishMarks
    val finished get() = registry.finished

    /** Preset agents found per host, and when and by which probe. */
    val installedAgents = mutableStateMapOf<String, Set<String>>()
    val installedAt = mutableMapOf<String, Long>()
    val installedGen = mutableMapOf<String, Int>()

    /** Saved agents and quick commands. */
    val templates = mutableStateOf(AgentStore.load())
    val quickCommands = mutableStateOf(QuickCommandStore.load())

    /** The open workspace dialog, the tab of the quick commands dialog, the history being searched. */
    val asking = mutableStateOf<Ask?>(null)
    val quickTab = mutableStateOf<Tab?>(null)
    val history = mutableStateOf<Pair<Host, TmuxSession>?>(null)

    /** The right panel, following the selected tab. */
    val panel = PanelController(scope, files::client) { !it.lost && (it.host !is SshHost || states[it.host.id]?.connected == true) }

    /** The file each View changes dialog shows first. */
    val changeFiles = mutableStateMapOf<Triple<Host, String, Long>, String>()

    init {
        windowOf[tabs] = this
        files.attach(registry, scope)
    }

    /** The message banner: an error first, else the last note. */
    val message: Message? get() = error.value?.let { Message(it, Tone.Error) } ?: launchNote.value

    fun show(tab: Tab) {
        selected.value = tab
        page.value = null
        // The panel gets the keyboard once the SwingPanel that shows it is in the window; a tab shown from a dialog
        // (New workspace…, Quick commands) takes the focus back to this window.
        val panel = tab.widget.panel
        if (panel.isShowing) SwingUtilities.invokeLater { panel.requestFocus() }
        else panel.addHierarchyListener(object : HierarchyListener {
            override fun hierarchyChanged(e: HierarchyEvent) {
                if (panel.isShowing) { panel.removeHierarchyListener(this); panel.requestFocus() }
            }
        })
    }

    /** A login shell on [host] in a new tab. */
    fun newShell(host: Host) {
        scope.launch {
            val pty = withContext(Dispatchers.IO) { runCatching { host.openShell() } }.getOrElse {
                error.value = "Could not open a shell on ${host.title}: ${it.message}"
                return@launch
            }
            add(makeTab(host, "${if (host is SshHost) "ssh" else "shell"}: ${host.title}", null, pty))
        }
    }

    /** [session] in a tab: the open one, unless [newTab]. */
    fun openWorkspace(host: Host, session: TmuxSession, newTab: Boolean = false) {
        val guard = runCatching { TmuxProtocol.TmuxGuard(session.name, session.created) }.getOrElse {
            error.value = "Workspace ${session.name} can't be opened"
            return
        }
        if (!newTab) tabs.firstOrNull { it.host == host && it.guard == guard && !it.lost }?.let { return show(it) }
        attach(host, guard, null)
    }

    /** Attaches [guard] in a new tab, or in place of [replacing]. */
    fun attach(host: Host, guard: TmuxProtocol.TmuxGuard, replacing: Tab?) {
        val key = host.id to guard
        if (!opening.add(key)) return
        scope.launch {
            try {
                when (val a = withContext(Dispatchers.IO) { attachAttempt(host, guard) }) {
                    is Attach.Ok -> add(makeTab(host, guard.name, guard, a.process, a.client), replacing)
                    is Attach.Refused -> error.value = a.reason
                }
            } finally {
                opening.remove(key)
            }
        }
    }

    fun makeTab(host: Host, title: String, guard: TmuxProtocol.TmuxGuard?, pty: PtyProcess, client: String? = null): Tab =
        Tab(
            host, title, guard, pty, client = client,
            extra = { t -> listOf(action("Reset terminal") { t.widget.resetDisplay() }) + aiActions(t) + tmuxActions(t) },
            onOpenPath = { t, word -> scope.launch(Dispatchers.IO) { resolveFile(word, t, home)?.let { openQuickLook(it) } } },
            onBell = { t ->
                val seen = focused.value && selected.value === t
                t.bells = Bell.count(seen, t.bells)
                val alerts = ProGate.decide(ProGate.locked(), ProFeature.ALERTS) == ProGate.Decision.Run
                if (alerts && Bell.shouldNotify(now(), t.lastBellNotification, prefs.value.notifyBell, seen)) {
                    t.lastBellNotification = now()
                    scope.launch(Dispatchers.IO) { bellNotification(t) }
                }
            },
        ).also(::bindKeys)

    /** A workspace tab's tmux actions: split its pane, a new window, a watch on what runs in it, its changes. */
    private fun tmuxActions(t: Tab): List<com.jediterm.terminal.ui.TerminalAction> {
        val guard = t.guard ?: return emptyList()
        fun split(below: Boolean) = t.background { t.target()?.let { TmuxProtocol.splitCommand(it, below) }?.let(t.host::exec) }
        fun session() = states[t.host.id]?.workspaces?.firstOrNull { it.session.name == guard.name }?.session
        return listOf(
            action("Split right") { split(false) },
            action("Split below") { split(true) },
            action("New window") { t.background { t.host.exec(TmuxProtocol.newWindowCommand(guard)) } },
            action("Tell me when this finishes") { session()?.let { s -> gated(ProFeature.ALERTS) { markFinish(t.host, s) } } },
            action("View changes") { session()?.let { s -> viewChanges(t.host, s.name, s.created) } },
        )
    }

    /** Shows [tab], in place of [replacing] when given, and marks it lost once its process ends. */
    fun add(tab: Tab, replacing: Tab? = null) {
        val i = replacing?.let { tabs.indexOf(it) } ?: -1
        if (i >= 0) {
            tabs[i] = tab
            replacing!!.close()
        } else tabs += tab
        show(tab)
        tab.pty.onExit().thenAccept { p ->
            SwingUtilities.invokeLater {
                tab.lost = true
                // An SSH workspace tab learns only now that its workspace was gone or replaced.
                tab.guard?.takeIf { tab in tabs }?.let { GuardedAttach.message(p.exitValue(), it.name, tab.host.title) }?.let { error.value = it }
            }
        }
    }

    fun close(tab: Tab) {
        val i = tabs.indexOf(tab)
        if (i < 0) return
        tabs.removeAt(i)
        tab.close()
        aiHistory.remove(tab)
        if (selected.value === tab) selected.value = tabs.getOrNull(i) ?: tabs.lastOrNull()
        selected.value?.let(::show)
    }

    fun duplicate(tab: Tab) {
        tab.guard?.let { attach(tab.host, it, null) } ?: newShell(tab.host)
    }

    /** A lost tab again: the same workspace attached anew, or a new shell in its place. */
    fun reconnect(tab: Tab) {
        tab.guard?.let { return attach(tab.host, it, tab) }
        scope.launch {
            val pty = withContext(Dispatchers.IO) { runCatching { tab.host.openShell() } }.getOrElse {
                error.value = "Could not open a shell on ${tab.host.title}: ${it.message}"
                return@launch
            }
            add(makeTab(tab.host, tab.title, null, pty), tab)
        }
    }

    /** Reads the Claude hook's state on this machine and on each connected SSH host. */
    fun checkHooks() {
        for (h in hosts.toList()) {
            if (h != LocalHost && states[h.id]?.connected != true || installingHooks[h.id] == true) continue
            scope.launch {
                val state = withContext(Dispatchers.IO) { if (h == LocalHost) HookInstall.state(home) else RemoteHookInstall.state(h) }
                if (installingHooks[h.id] != true) hookStates[h.id] = state
            }
        }
    }

    /** Installs or updates the Claude hook on [host]. */
    fun installHook(host: Host) {
        if (installingHooks.put(host.id, true) == true) return
        scope.launch {
            try {
                hookStates[host.id] = withContext(Dispatchers.IO) { installHook(host, home) }
            } finally {
                installingHooks.remove(host.id)
            }
        }
    }

    /** Shows [w]'s pane in its workspace, then the workspace in a tab. */
    fun openAgent(w: Waiting) {
        scope.launch {
            if (withContext(Dispatchers.IO) { showPane(w) }) openWorkspace(w.host, w.session)
            else error.value = "${w.label} in ${w.where} is no longer there."
        }
    }

    /** Shows a finished agent's pane, while its workspace is still there. */
    fun openFinished(f: Finished) {
        val g = f.pane.target.guard
        val session = states[f.host.id]?.workspaces?.map { it.session }?.firstOrNull { it.name == g.name && it.created == g.created }
            ?: return run { error.value = "Workspace ${g.name} is gone." }
        openAgent(Waiting(f.host, session, AgentPane(f.pane, Agents.Status(f.label, false))))
    }

    /** Approves or denies [w]'s prompt; Pro, so reached through [gated]. */
    fun answer(w: Waiting, allow: Boolean) {
        if (answering.put(w.paneKey, true) == true) return
        val epoch = hostEpochs[w.host.id] ?: 0
        scope.launch {
            answerPrompt(
                hosts, w, recent, allow, epoch, states, answering, quitting, error, forwards, forwardBusy, forwardProblems,
                forwardCleaning, hostEpochs, forwardEpochs, forwardHost, forwardLocks, application,
            )
        }
    }

    /** "Tell me when this finishes": watches what runs in [session] now until its pane is back at a prompt. */
    fun markFinish(host: Host, session: TmuxSession) {
        scope.launch {
            val st = withContext(Dispatchers.IO) { checkHost(host, shellCheck = true) }
            val present = st.panes.associateBy { finishTrackKey(host.id, it) }
            val watch = resolveFinishMark("${host.id}:${session.name}:${session.created}", host.id, st.panes, present, st.busyShells)
            if (watch.isEmpty()) return@launch run { error.value = "Nothing is running in ${session.name} to wait for." }
            registry.finishMarks.getOrPut(host.id) { mutableMapOf() } += watch
            launchNote.value = Message("You will be told when ${watch.values.first()} in ${session.name} finishes.", Tone.Info)
        }
    }

    /** Runs [run] unless [feature] is locked; then the Pro page opens for it instead. */
    fun gated(feature: ProFeature, run: () -> Unit) = when (val d = ProGate.decide(ProGate.locked(), feature)) {
        ProGate.Decision.Run -> run()
        is ProGate.Decision.OpenPro -> { ProNow.wanted = d.feature; page.value = Page.Pro }
    }

    /** A saved SSH host more; false for an invalid or repeated one. A shell to it connects it. */
    fun add(name: String, destination: String, port: String): Boolean {
        val profile = HostProfile(name.trim(), destination.trim(), port.trim().ifEmpty { null }?.let { it.toIntOrNull() ?: return false })
        if (!registry.add(profile)) return false
        newShell(hosts.last())
        return true
    }

    /** Closes [host]'s connection; its forwards go with it. */
    fun disconnect(host: SshHost) {
        scope.launch {
            val done = withContext(Dispatchers.IO) { host.disconnect() }
            if (!done) error.value = "Could not disconnect ${host.title}."
            clearForwards(host)
            states[host.id] = HostState(connected = false)
        }
    }

    /** Forgets [host]: its tabs, tags, forwards and state, and its line in hosts.tsv. */
    fun remove(host: SshHost) {
        tabs.filter { it.host == host }.forEach(::close)
        clearForwards(host)
        registry.remove(host)
        tags.value = tags.value.dropHost(host.id).also(TagStore::save)
        scope.launch(Dispatchers.IO) { host.disconnect() }
    }

    /** A port listed in [tab]'s panel: in the browser when the tab is local, else through a forward. */
    fun openPort(tab: Tab, port: ListeningPort) {
        val host = tab.host
        if (host is SshHost) { forwardPort.value = port.port.toString(); forwardHost.value = host }
        else scope.launch(Dispatchers.IO) { runProcess(listOf("/usr/bin/open", "http://127.0.0.1:${port.port}"), LocalHost.childEnv(), 10L) }
    }

    /** A snapshot of what the window shows. */
    fun uiState() = UiState(
        hosts, states, hosts.flatMap { waitingOn(it, states[it.id]) }, tabs, selected.value, message, files.saved != null,
        answering.keys, hookStates, installingHooks.keys, templates.value, starting.keys, page.value, prefs.value, files.host,
        files.fileViews, recent, ai.value, keyHints, pairWorkspace.value, tags = tags.value, keyBusy = keyBusy.toSet(),
        quickCommands = quickCommands.value, finished = finished, installedAgents = installedAgents, panel = panel.data,
        aiHistory = selected.value?.let { aiHistory[it] }.orEmpty(), clock = clock,
    )

    fun savePrefs(next: Prefs) = savePrefs(application, prefs, tabs, error, next)

    /** View changes of a workspace, or of a folder (created 0) with [file] first; an open one comes forward. */
    fun viewChanges(host: Host, name: String, created: Long, file: String? = null) = gated(ProFeature.VIEW_CHANGES) {
        val key = Triple(host, name, created)
        if (file != null) changeFiles[key] = file
        changes[key] = (changes[key] ?: 0) + 1
    }

    /** The git changes of a workspace's pane folder, or of a folder when [created] is 0. */
    fun readChanges(host: Host, name: String, created: Long): DiffParser.Result {
        val command = if (created == 0L) TmuxProtocol.diffCaptureCommand(name) else TmuxProtocol.workspaceDiffCommand(TmuxProtocol.TmuxGuard(name, created))
        val r = host.exec(checkNotNull(command) { "Can't read the changes of $name" }, 30)
        check(r.exit == 0) { if (r.exit == 3) "$name is gone." else r.stderr.lineSequence().firstOrNull(String::isNotBlank)?.take(150) ?: "Could not read the changes." }
        return DiffParser.parse(r.stdout)
    }

    /** Review of [changed] from View changes of [name]. */
    fun reviewChanges(host: Host, name: String, changed: List<DiffParser.FileDiff>) = gated(ProFeature.REVIEW) {
        val text = DiffParser.reviewText(changed)
        reviewing.value = ReviewRequest("Changes in $name", text, host, cut = text.length < changed.joinToString("\n") { it.raw }.length)
    }

    /** Review of the text of [entry], a file in [dir] on [host]. */
    fun reviewFile(host: SshHost, dir: String, entry: Sftp.Entry) = gated(ProFeature.REVIEW) {
        val client = files.client(host)
        scope.launch {
            withContext(Dispatchers.IO) { runCatching { client.readText(dir, entry) } }
                .onSuccess { reviewing.value = ReviewRequest(Sftp.join(dir, entry.name), it, host) }
                .onFailure { error.value = it.message ?: "Could not read ${entry.name}" }
        }
    }
}

fun currentPrefs(prefs: MutableState<Prefs>): Prefs = prefs.value

/** Applies [next] to the app and its terminals, then writes settings.tsv. */
fun savePrefs(scope: ApplicationScope, prefs: MutableState<Prefs>, tabs: SnapshotStateList<Tab>, error: MutableState<String?>, next: Prefs) {
    prefs.value = next
    TerminalSettings.current = next
    tabs.forEach { it.widget.restyle() }
    runCatching { PrefsStore.save(next) }.onFailure { error.value = "Could not save settings: ${it.message}" }
}

/** Keeps the side columns' widths once a drag ends. */
internal fun keepAppUiState(savePrefs: (Prefs) -> Unit, state: UiState, left: MutableState<Float>, right: MutableState<Float>) {
    savePrefs(
        state.prefs.copy(
            left = left.value.roundToInt().coerceIn(Prefs.widths),
            right = right.value.roundToInt().coerceIn(Prefs.widths),
        ),
    )
}
