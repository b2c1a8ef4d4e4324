/*
 * Workspace (tmux session) actions for the app state. Each ask function puts an Ask dialog into
 * asking, and its ok callback does the work, answering an error text or null. The work runs host
 * commands on Dispatchers.IO, reports exit 3 as the session being gone or replaced, and then
 * updates tabs, tags or stores. Longer starts read hostEpochs first and open a tab only if isLive
 * still holds for that epoch. Failures of stores and background work go to error.value.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.window.ApplicationScope
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.io.File
import java.util.IdentityHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.KeyStroke
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A workspace dialog; its `ok` answers why the entry can't be used, or null once done. */
sealed class Ask {
    /**
     * askWorkspace sets folder = true and uses ok's second argument as the start folder; askRename
     * sets it false and ignores that argument.
     */
    class Name(val title: String, val initial: String, val folder: Boolean, val ok: suspend (String, String) -> String?) : Ask()

    /** A folder typed, picked from [recent] or chosen; `ok` gets it and whether to create it. */
    class Folder(val title: String, val host: Host, val recent: List<String>, val ok: suspend (String, Boolean) -> String?) : Ask()
    /**
     * Its ok returns nothing, so it cannot report an error; closeWorkspace reports through
     * error.value instead.
     */
    class Confirm(val text: String, val ok: () -> Unit) : Ask()
    class Tag(val host: Host, val session: TmuxSession) : Ask()
    /**
     * ok gets the agent's name and command; askAgent answers a validation message, a
     * duplicate-name message or the save result.
     */
    class Agent(val ok: suspend (String, String) -> String?) : Ask()
}

/**
 * The error text whenever isValidNewSessionName rejects a name or renameCommand returns null.
 */
private const val NAME_RULE = "Use up to 32 letters, digits, - and _, not starting with -."

/**
 * Fits stderr into one short message: it trims first, so a trailing newline leaves no trailing
 * space, then turns each run of CR/LF into one space and cuts the result to 150 chars. For
 * example, "no server\r\nrunning\n" becomes "no server running".
 */
private fun String.oneLine() = trim().replace(Regex("[\r\n]+"), " ").take(150)

/** Each window's state by its tab list, which the start chain hands on. */
internal val windowOf = mutableMapOf<SnapshotStateList<Tab>, AppState>()

/** Opens [session] in a tab of the window holding [tabs], unless [host] was removed or reconnected since [epoch]. */
@Suppress("UNUSED_PARAMETER")
internal fun openWhenLive(
    states: SnapshotStateMap<String, HostState>, hosts: SnapshotStateList<Host>, quitting: MutableState<Boolean>,
    hostEpochs: MutableMap<String, Int>, tabs: SnapshotStateList<Tab>, page: MutableState<Page?>, application: ApplicationScope,
    attaching: MutableSet<Triple<String, TmuxProtocol.TmuxGuard, Tab>>, scope: CoroutineScope, disconnecting: MutableSet<String>,
    error: MutableState<String?>, aiHistory: SnapshotStateMap<Tab, List<AiEntry>>, selected: MutableState<Tab?>,
    quickTab: MutableState<Tab?>, explaining: MutableState<Pair<ExplainRequest, Tab>?>, reviewing: MutableState<ReviewRequest?>,
    changes: SnapshotStateMap<Triple<Host, String, Long>, Int>, visible: MutableState<Boolean>, frame: MutableState<Window?>,
    prefs: MutableState<Prefs>, home: File, hookEpochs: MutableMap<String, Int>, hookStates: SnapshotStateMap<String, HookInstall.State>,
    installingHooks: SnapshotStateMap<String, Boolean>, fileViews: SnapshotStateMap<String, FilesView>,
    fileEpochs: IdentityHashMap<SshHost, Int>, browseEpochs: IdentityHashMap<SshHost, Int>, fileClients: IdentityHashMap<SshHost, SftpClient>,
    replacements: IdentityHashMap<SshHost, CompletableFuture<Boolean>>, finishTracker: AgentFinish.Tracker,
    finishMarks: MutableMap<String, MutableMap<String, String>>, finished: SnapshotStateList<Finished>,
    installedAgents: SnapshotStateMap<String, Set<String>>, installedAt: MutableMap<String, Long>, installedGen: MutableMap<String, Int>,
    forwards: SnapshotStateMap<String, List<Forward>>, forwardBusy: SnapshotStateMap<String, Boolean>,
    forwardProblems: SnapshotStateMap<String, String?>, forwardCleaning: SnapshotStateMap<String, Int>,
    forwardEpochs: MutableMap<String, AtomicInteger>, forwardHost: MutableState<SshHost?>, forwardLocks: MutableMap<String, Any>,
    host: Host, session: TmuxSession, epoch: Int,
) {
    // Only the last three parameters are used. The window is found by its tab list, and a list
    // with no entry in windowOf opens nothing.
    if (isLive(hosts, quitting, hostEpochs, host, epoch)) windowOf[tabs]?.openWorkspace(host, session)
}

/** ⌘E (quick commands) and ⇧⌘N (new workspace): the terminal hands them to its key bindings. */
internal fun AppState.bindKeys(tab: Tab) {
    val panel = tab.widget.panel
    fun bind(key: Int, modifiers: Int, name: String, run: () -> Unit) {
        // The bindings sit in the panel's WHEN_FOCUSED map, so they act only while the terminal
        // panel itself has the focus; the name links the keystroke to its action.
        panel.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key, modifiers), name)
        panel.actionMap.put(name, object : AbstractAction() { override fun actionPerformed(e: ActionEvent) = run() })
    }
    // typeQuick clears quickTab again.
    bind(KeyEvent.VK_E, InputEvent.META_DOWN_MASK, "quick-commands") { quickTab.value = tab }
    // The new workspace always goes on LocalHost, whatever the tab's host is.
    bind(KeyEvent.VK_N, InputEvent.META_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK, "new-workspace") { askWorkspace(LocalHost) }
}

fun AppState.askWorkspace(host: Host) {
    // The name is trimmed and the folder is passed as typed; newWorkspace treats a blank folder as
    // none.
    asking.value = Ask.Name("New workspace on ${host.title}", "", folder = true) { name, folder -> newWorkspace(host, name.trim(), folder) }
}

/** Creates workspace [name], in [folder] unless blank, and opens it in a tab. */
internal suspend fun AppState.newWorkspace(host: Host, name: String, folder: String): String? {
    // The name is checked before anything runs on the host.
    if (!TmuxProtocol.isValidNewSessionName(name)) return NAME_RULE
    // It passes offered = false, so a missing folder's message doesn't point to Create folder; any
    // failure message becomes the dialog's error.
    val arg = if (folder.isBlank()) null else useFolder(host, folder, create = false, offered = false).getOrElse { return it.message }
    // The epoch is read before the slow create. If the host goes or reconnects meanwhile, the
    // workspace is made but not opened, and null still closes the dialog.
    val epoch = hostEpochs[host.id] ?: 0
    // This runs the create command and looks up the session by name, giving the command's result
    // paired with the session, or null if none is found.
    val (made, found) = withContext(Dispatchers.IO) { discoverSession(host, Launcher.createCommand(name, arg)!!, name) }
    // A non-zero exit shows its one-lined stderr, or the fixed text when stderr is empty.
    if (made.exit != 0) return made.stderr.oneLine().ifEmpty { "Could not create the workspace." }
    if (found == null) return "Could not find the new workspace $name."
    if (isLive(hosts, quitting, hostEpochs, host, epoch)) openWorkspace(host, found)
    return null
}

/**
 * [text] as a folder shell expression once it is there on [host] (made first when [create]); remembered.
 * A missing folder's message names Create folder where the dialog [offered] it.
 */
private suspend fun useFolder(host: Host, text: String, create: Boolean, offered: Boolean = true): Result<String> = Folders.arg(text).mapCatching { arg ->
    withContext(Dispatchers.IO) { checkFolder(create, host, arg) }?.let {
        // checkFolder answers null for a usable folder. error throws, and mapCatching turns that
        // into a failure. With "missing" and offered, the message is "That folder isn't there.
        // Create folder makes it."; any other text is used as it is.
        error(if (it == "missing") "That folder isn't there." + if (offered) " Create folder makes it." else "" else it)
    }
    // Remembering the folder is best effort: a store failure is dropped and the folder is still
    // used. The typed text is stored, not the shell expression.
    runCatching { FolderStore.save(FolderStore.used(FolderStore.load(), host.id, text)) }
    arg
}

/**
 * Empty when the host has no saved folders.
 */
private fun recentFolders(host: Host) = FolderStore.load()[host.id].orEmpty()

fun AppState.askRename(host: Host, session: TmuxSession) {
    asking.value = Ask.Name("Rename ${session.name}", session.name, folder = false) { to, _ -> rename(host, session, to.trim()) }
}

/** Renames the workspace in tmux; its tag and open tabs follow. */
internal suspend fun AppState.rename(host: Host, session: TmuxSession, to: String): String? {
    // The guard ties the command to the session's name and created time; if it can't be built,
    // nothing runs.
    val guard = TmuxProtocol.TmuxGuard.create(session.name, session.created) ?: return "${session.name} can't be renamed."
    // A null command means the new name is invalid.
    val command = TmuxProtocol.renameCommand(guard, to) ?: return NAME_RULE
    val r = withContext(Dispatchers.IO) { host.exec(command) }
    if (r.exit == 3) return "${session.name} is gone or was replaced."
    if (r.exit != 0) return r.stderr.oneLine().ifEmpty { "Could not rename ${session.name}." }
    // Tags move to the new name before the tabs do; a failed save is reported, and the tabs are
    // still updated.
    keepTags(tags.value.rename(host.id, session.name, to))
    // Matching tabs get a guard with the new name and the same created time; if that guard can't
    // be built, they keep the old one.
    TmuxProtocol.TmuxGuard.create(to, guard.created)?.let { g -> tabs.filter { it.host == host && it.guard == guard }.forEach { it.guard = g } }
    return null
}

fun AppState.askClose(host: Host, session: TmuxSession) {
    asking.value = Ask.Confirm("Close ${session.name}? Its windows and the programs in them end.") {
        // Confirm's ok isn't suspending, so the close runs as a coroutine on scope.
        scope.launch { closeWorkspace(host, session) }
    }
}

/** Ends the workspace in tmux and closes its tabs. */
internal suspend fun AppState.closeWorkspace(host: Host, session: TmuxSession) {
    val guard = TmuxProtocol.TmuxGuard.create(session.name, session.created) ?: return
    val r = withContext(Dispatchers.IO) { host.exec(TmuxProtocol.killCommand(guard)) }
    // On failure no tab closes.
    if (r.exit != 0) {
        error.value = if (r.exit == 3) "${session.name} is gone or was replaced." else "Could not close ${session.name}: ${r.stderr.oneLine()}"
        return
    }
    // Only this host's tabs whose guard equals the killed session's guard close.
    tabs.filter { it.host == host && it.guard == guard }.forEach(::close)
}

private fun AppState.keepTags(next: WorkspaceTags.State) {
    // The state is set first, so the change shows even if saving fails.
    tags.value = next
    runCatching { TagStore.save(next) }.onFailure { error.value = "Could not save the tags: ${it.message}" }
}

fun AppState.setTag(host: Host, session: String, tag: WorkspaceTag?) {
    // If set throws for a tag, the state stays as it was.
    runCatching { tags.value.set(host.id, session, tag) }.onSuccess(::keepTags).onFailure { error.value = "That tag can't be used." }
}

fun AppState.setSort(sort: WorkspaceSort) = keepTags(tags.value.copy(sort = sort))

fun AppState.askFolder(host: Host, session: TmuxSession) {
    // The folder is checked (and created when asked) by useFolder and then applied by setFolder;
    // each step's error text closes nothing.
    asking.value = Ask.Folder("Folder of ${session.name}", host, recentFolders(host)) { text, create ->
        useFolder(host, text, create).fold({ setFolder(host, session, it) }, { it.message ?: "That folder can't be used." })
    }
}

/** New windows of the workspace start in [arg]. */
private suspend fun setFolder(host: Host, session: TmuxSession, arg: String): String? {
    // Both an unbuildable guard and a null setCommand give the same message.
    val command = TmuxProtocol.TmuxGuard.create(session.name, session.created)?.let { Folders.setCommand(it, arg) }
        ?: return "That folder can't be used."
    val r = withContext(Dispatchers.IO) { host.exec(command) }
    return when (r.exit) {
        0 -> null
        3 -> "${session.name} is gone or was replaced."
        else -> r.stderr.oneLine().ifEmpty { "Could not set the folder." }
    }
}

/** Pro (the gate is the caller's): a folder asked for, then [agent] in a new workspace there. */
internal fun AppState.startAgent(host: Host, agent: Snippet) {
    // An invalid agent shows its message in error.value, and no dialog opens.
    val valid = runCatching { Launcher.validated(agent) }.getOrElse { error.value = it.message; return }
    // launchAgent only launches coroutines, so ok returns null at once and the dialog closes
    // before the start finishes.
    asking.value = Ask.Folder("Start ${valid.name} on ${host.title}", host, recentFolders(host)) { text, create ->
        useFolder(host, text, create).fold({ launchAgent(host, valid, it); null }, { it.message ?: "That folder can't be used." })
    }
}

private fun AppState.launchAgent(host: Host, valid: Snippet, folder: String) {
    // The host's known workspace names go in, so the new name is chosen against them.
    val name = Launcher.workspaceName(valid.name, states[host.id]?.workspaces.orEmpty().map { it.session.name })
    val epoch = hostEpochs[host.id] ?: 0
    starting[host.id] = true
    // This job runs beside the start and is cancelled once startWorkspace returns.
    val clear = scope.launch { clearStartingAfterDelay(starting, host) }
    scope.launch {
        startWorkspace(hosts, host, states, name, epoch, starting, folder, valid, quitting, error, launchNote, hostEpochs, tabs, page, application, attaching, scope, disconnecting, aiHistory, selected, quickTab, explaining, reviewing, changes, visible, frame, prefs, home, hookEpochs, hookStates, installingHooks, fileViews, fileEpochs, browseEpochs, fileClients, replacements, finishTracker, finishMarks, finished, installedAgents, installedAt, installedGen, forwards, forwardBusy, forwardProblems, forwardCleaning, forwardEpochs, forwardHost, forwardLocks)
        clear.cancel()
    }
}

/** Pro (the gate is the caller's): [agent] typed into a new window of [session]. */
internal fun AppState.startAgentIn(host: Host, session: TmuxSession, agent: Snippet) {
    val valid = runCatching { Launcher.validated(agent) }.getOrElse { error.value = it.message; return }
    // A session whose guard can't be built is skipped silently, after validation.
    val guard = TmuxProtocol.TmuxGuard.create(session.name, session.created) ?: return
    val epoch = hostEpochs[host.id] ?: 0
    starting[host.id] = true
    // Same pattern as launchAgent, but finally removes the flag and cancels the job whatever the
    // outcome.
    val clear = scope.launch { clearStartingAfterDelay(starting, host) }
    scope.launch {
        try {
            val made = withContext(Dispatchers.IO) { host.exec(TmuxProtocol.newWindowCommand(guard)) }
            // Any stderr counts as failure, even with exit 0.
            if (made.exit == 0 && made.stderr.isBlank())
                sendAndOpenWhenLive(session, host, epoch, starting, made, valid, launchNote, states, hosts, quitting, hostEpochs, tabs, page, application, attaching, scope, disconnecting, error, aiHistory, selected, quickTab, explaining, reviewing, changes, visible, frame, prefs, home, hookEpochs, hookStates, installingHooks, fileViews, fileEpochs, browseEpochs, fileClients, replacements, finishTracker, finishMarks, finished, installedAgents, installedAt, installedGen, forwards, forwardBusy, forwardProblems, forwardCleaning, forwardEpochs, forwardHost, forwardLocks)
            else error.value = if (made.exit == 3) "${session.name} is gone or was replaced." else "Could not open a window in ${session.name}: ${made.stderr.oneLine()}"
        } finally {
            starting.remove(host.id)
            clear.cancel()
        }
    }
}

/** Probes which preset agents [host] has, at most once a minute. */
internal fun AppState.refreshInstalled(host: Host) {
    // The throttle works from when a probe starts, not when it ends. Last at 100,000 and now at
    // 150,000 gives 50,000 < 60,000, so it skips.
    if (now() - (installedAt[host.id] ?: 0L) < 60_000) return
    installedAt[host.id] = now()
    // The probe gets its own generation along with the map that holds the newest one.
    val gen = (installedGen[host.id] ?: 0) + 1
    installedGen[host.id] = gen
    scope.launch { refreshInstalledAgents(host, hostEpochs[host.id] ?: 0, installedGen, gen, installedAgents, hosts, quitting, hostEpochs) }
}

fun AppState.askAgent() {
    asking.value = Ask.Agent { name, command ->
        val t = runCatching { Launcher.validated(Snippet(name, command)) }.getOrElse { return@Agent it.message }
        // Names are compared after validation; save answers null on success.
        if (templates.value.any { it.name == t.name }) "An agent named ${t.name} is saved already." else saveAgents(templates.value + t)
    }
}

fun AppState.removeAgent(t: Snippet) {
    // Removal is by equality; a failed save shows in error.value.
    saveAgents(templates.value - t)?.let { error.value = it }
}

private fun AppState.saveAgents(next: List<Snippet>): String? =
    runCatching { AgentStore.save(next); templates.value = next }.exceptionOrNull()?.let { "Could not save the agents: ${it.message}" }

fun AppState.searchHistory(host: Host, session: TmuxSession) {
    history.value = host to session
}

/** The workspace's recent lines, as tmux keeps them; call it off the UI thread. */
fun readHistory(host: Host, session: TmuxSession): String {
    // The guard is built directly rather than through create; 10 is passed as the timeout.
    val r = host.exec(TmuxProtocol.historyCommand(TmuxProtocol.TmuxGuard(session.name, session.created)), 10)
    // check throws IllegalStateException carrying this message.
    check(r.exit == 0) { if (r.exit == 3) "${session.name} is gone or was replaced." else r.stderr.oneLine().ifEmpty { "Could not read the history." } }
    return r.stdout
}

/** Types a quick command into [tab], with Enter when [run]. */
fun AppState.typeQuick(tab: Tab, text: String, run: Boolean) {
    // Cleared first, so the dialog closes even when the tab is gone.
    quickTab.value = null
    // A tab no longer in this window gets nothing and isn't shown.
    if (tab !in tabs) return
    // The bytes depend on the cursor row's bracketed flag; a send failure is reported, and the tab
    // is still shown.
    runCatching { tab.widget.send(QuickCommands.bytes(text, run, tab.widget.cursorRow().bracketed)) }.onFailure { error.value = it.message }
    show(tab)
}

/**
 * A command chosen in the quick commands dialog: with placeholders, their form opens; otherwise it
 * is inserted, or run (asked first when [confirms]) when it runs on its own.
 */
internal fun quickCommandsDialogChoose(
    send: (String, Boolean) -> Unit,
    choice: MutableState<Pair<QuickCommand, Boolean>?>,
    confirming: MutableState<String?>,
    command: QuickCommand,
    confirms: Boolean,
) {
    // Order matters: a command with placeholders opens its form even if it runs on its own, and
    // only run-on-its-own commands reach the confirm or run cases.
    when {
        Placeholders.names(command.command).isNotEmpty() -> choice.value = command to confirms
        !command.autoRun -> send(command.command, false)
        confirms -> confirming.value = command.command
        else -> send(command.command, true)
    }
}

fun AppState.saveQuick(list: List<QuickCommand>): Boolean = runCatching {
    // The first invalid command throws, so nothing is saved and false comes back.
    list.forEach { it.validated() }
    QuickCommandStore.save(list)
    // State changes only after the store has saved.
    quickCommands.value = list
}.isSuccess
