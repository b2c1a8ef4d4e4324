package com.lorrotor.hopshell.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The main window's handlers over its state. */
fun AppState.actions(): Actions = Actions(
    newShell = ::newShell,
    newTab = { newShell(selected.value?.host ?: LocalHost) },
    openWorkspace = { h, s -> openWorkspace(h, s) },
    openWorkspaceNewTab = { h, s -> openWorkspace(h, s, newTab = true) },
    select = ::show,
    close = ::close,
    closeOthers = { keep -> tabs.filter { it !== keep }.forEach(::close) },
    duplicate = ::duplicate,
    reconnect = ::reconnect,
    disconnect = { },
    askRemove = { },
    add = { _, _, _ -> false },
    openAgent = { },
    askWorkspace = { },
    askRename = { _, _ -> },
    askClose = { _, _ -> },
    askAgent = { },
    answer = { _, _ -> },
    installHook = { },
    startAgent = { _, _ -> },
    startAgentIn = { _, _, _ -> },
    removeAgent = { },
    showPage = { page.value = it },
    dismiss = { if (message != null) { error.value = null; launchNote.value = null } else page.value = null },
    showFiles = { files.show(it); page.value = Page.Files },
    browse = files::browse,
    download = files::download,
    upload = files::upload,
    cancelTransfer = files::cancel,
    answerReplace = files::answerReplace,
    finder = files::finder,
    viewChanges = { h, s -> viewChanges(h, s.name, s.created) },
    reviewFile = { h, e -> files.fileViews[h.id]?.path?.let { reviewFile(h, it, e) } },
    showPair = { pairWorkspace.value = it; page.value = Page.Pair },
    unsavedAppearance = { unsaved.value = it },
    panelView = { savePrefs(prefs.value.copy(panel = it)); panel.follow(selected.value); panel.refresh(it) },
    panelBrowse = { panel.browse(it, prefs.value.panel) },
    panelRefresh = { panel.follow(selected.value); panel.refresh(prefs.value.panel) },
    panelHidden = { panel.data = panel.data.copy(hidden = it) },
    quickLook = { scope.launch(Dispatchers.IO) { openQuickLook(it) } },
    insertPath = { tab, path ->
        scope.launch {
            val target = tab.guard?.let { g -> withContext(Dispatchers.IO) { TmuxProtocol.parsePaneTarget(tab.host.exec(TmuxProtocol.paneTargetQueryCommand(g)).stdout, g) } }
            InsertPolicy.droppedPaths(listOf(path))?.let { insertInto(tabs, page, selected, tab, it, target) }?.let { error.value = it }
        }
    },
    showInFinder = ::reveal,
    openChange = { h, root, change -> viewChanges(h, root, 0L, change.path) },
    downloadIn = files::downloadIn,
    reviewFileIn = ::reviewFile,
)
