package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.window.ApplicationScope
import com.pty4j.PtyProcess
import java.io.File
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
    val error = mutableStateOf<String?>(null)
    val launchNote = mutableStateOf<Message?>(null)
    val tags = mutableStateOf(TagStore.load())
    val focused = mutableStateOf(true)
    val hookStates = mutableStateMapOf<String, HookInstall.State>()
    val ai = mutableStateOf(AiStore.load())
    val pairWorkspace = mutableStateOf<Pair<Host, String>?>(null)

    /** Appearance edits left unsaved in Settings, offered to save. */
    val unsaved = mutableStateOf<Prefs?>(null)

    /** Workspaces being attached, so one click attaches once. */
    val attaching = mutableSetOf<Triple<String, TmuxProtocol.TmuxGuard, Tab>>()
    private val opening = mutableSetOf<Pair<String, TmuxProtocol.TmuxGuard>>()

    /** The right panel, following the selected tab. */
    val panel = PanelController(scope, files::client) { !it.lost && (it.host !is SshHost || states[it.host.id]?.connected == true) }

    /** The review ReviewDialog shows. */
    val reviewing = mutableStateOf<ReviewRequest?>(null)

    /** Open View changes dialogs, (host, workspace and its created time, or a folder and 0) → focus count. */
    val changes = mutableStateMapOf<Triple<Host, String, Long>, Int>()

    /** The file each View changes dialog shows first. */
    val changeFiles = mutableStateMapOf<Triple<Host, String, Long>, String>()

    /** Each tab's past AI answers, newest first. */
    val aiHistory = mutableStateMapOf<Tab, List<AiEntry>>()

    init {
        files.attach(registry, scope)
    }

    /** The message banner: an error first, else the last note. */
    val message: Message? get() = error.value?.let { Message(it, Tone.Error) } ?: launchNote.value

    fun show(tab: Tab) {
        selected.value = tab
        page.value = null
        SwingUtilities.invokeLater { tab.widget.panel.requestFocusInWindow() }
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
            extra = { t -> listOf(action("Reset terminal") { t.widget.resetDisplay() }) },
            onBell = { t -> t.bells = Bell.count(focused.value && selected.value === t, t.bells) },
        )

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
                if (tab.guard != null && tab in tabs) GuardedAttach.message(p.exitValue(), tab.guard.name, tab.host.title)?.let { error.value = it }
            }
        }
    }

    fun close(tab: Tab) {
        val i = tabs.indexOf(tab)
        if (i < 0) return
        tabs.removeAt(i)
        tab.close()
        if (selected.value === tab) selected.value = tabs.getOrNull(i) ?: tabs.lastOrNull()
        selected.value?.let(::show)
    }

    fun duplicate(tab: Tab) {
        if (tab.guard != null) attach(tab.host, tab.guard, null) else newShell(tab.host)
    }

    /** A lost tab again: the same workspace attached anew, or a new shell in its place. */
    fun reconnect(tab: Tab) {
        if (tab.guard != null) return attach(tab.host, tab.guard, tab)
        scope.launch {
            val pty = withContext(Dispatchers.IO) { runCatching { tab.host.openShell() } }.getOrElse {
                error.value = "Could not open a shell on ${tab.host.title}: ${it.message}"
                return@launch
            }
            add(makeTab(tab.host, tab.title, null, pty), tab)
        }
    }

    /** Runs [run] unless [feature] is locked; then the Pro page opens for it instead. */
    fun gated(feature: ProFeature, run: () -> Unit) = when (val d = ProGate.decide(ProGate.locked(), feature)) {
        ProGate.Decision.Run -> run()
        is ProGate.Decision.OpenPro -> { ProNow.wanted = d.feature; page.value = Page.Pro }
    }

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
