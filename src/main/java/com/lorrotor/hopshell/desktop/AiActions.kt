package com.lorrotor.hopshell.desktop

import com.jediterm.terminal.model.SelectionUtil
import com.jediterm.terminal.ui.TerminalAction
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The most text one review or catch-up sends: 300 lines and 16,000 characters. */
private const val LINES = 300
private const val CHARS = 16_000

/** The terminal context menu's AI actions for [tab]; those on a selection only while there is one. */
fun AppState.aiActions(tab: Tab): List<TerminalAction> {
    val selection = tab.widget.selectedText()?.takeIf { it.isNotBlank() }
    return listOfNotNull(
        selection?.let { action("Explain selection") { explain(tab, it) } },
        action("Ask AI for a command") { explain(tab, null) },
        selection?.let { action("Review selection") { gated(ProFeature.REVIEW) { review { request("Selection", it, tab.host, AiAsk.Kind.REVIEW, tab) } } } },
        action("Review recent output") { gated(ProFeature.REVIEW) { review { request("Recent output", tab.widget.recentText(), tab.host, AiAsk.Kind.REVIEW, tab) } } },
        action("What happened?") { gated(ProFeature.WHAT_HAPPENED) { review { request(tab.name, tab.widget.recentText(), tab.host, AiAsk.Kind.SUMMARY, tab) } } },
    )
}

/** The terminal's selected text; null when nothing is selected. */
fun HopshellTerminal.selectedText(): String? {
    val s = panel.selection ?: return null
    val b = terminalTextBuffer
    b.lock()
    return try { SelectionUtil.getSelectionText(s, b) } finally { b.unlock() }
}

/** Opens the Explain dialog on [selection], or the ask for a command without one, for [tab]'s pane and folder. */
fun AppState.explain(tab: Tab, selection: String?) {
    explaining.value = ExplainRequest(selection, tab.host) { tab.target() to tab.guard?.let { paneFolder(tab.host, it) } } to tab
}

/** Builds a request off the UI thread, then opens it in the review dialog; a failure shows as the error. */
fun AppState.review(build: () -> ReviewRequest) {
    scope.launch {
        withContext(Dispatchers.IO) { runWork(build) }
            .onSuccess { reviewing.value = it }
            .onFailure { error.value = it.message ?: "Could not read what to send." }
    }
}

/** [text]'s last 300 lines and 16,000 characters as a request, cut when it held more. */
fun request(title: String, text: String, host: Host, kind: AiAsk.Kind, tab: Tab?): ReviewRequest {
    val whole = text.trimEnd()
    check(whole.isNotBlank()) { "Nothing to send: $title is empty." }
    val kept = whole.lines().takeLast(LINES).joinToString("\n").takeLast(CHARS)
    return ReviewRequest(title, kept, host, kept.length < whole.length, kind = kind, tab = tab)
}

/** The tab showing [guard] on [host], if one does. */
private fun AppState.tabOf(host: Host, guard: TmuxProtocol.TmuxGuard) = tabs.firstOrNull { it.host == host && it.guard == guard }

/** The folder of [guard]'s active pane; null when the workspace is gone or replaced. */
fun paneFolder(host: Host, guard: TmuxProtocol.TmuxGuard): String? =
    host.exec(TmuxProtocol.paneFolderCommand(guard)).takeIf { it.exit == 0 }?.stdout?.trim()?.takeIf { it.startsWith("/") }

/** The git diff of the folder of [session]'s active pane, for review. */
fun AppState.diffRequest(host: Host, session: TmuxSession): ReviewRequest {
    val guard = TmuxProtocol.TmuxGuard(session.name, session.created)
    val read = host.exec(TmuxProtocol.workspaceDiffCommand(guard), 30)
    check(read.exit != 3) { "Workspace ${session.name} is gone." }
    val diff = DiffParser.parse(read.stdout)
    check(!diff.notGit) { "Not a git folder: ${diff.dir}" }
    check(diff.failed == null) { "git could not read the changes in ${diff.dir} (exit ${diff.failed})." }
    check(diff.files.isNotEmpty()) { "No changes to review in ${diff.dir}." }
    val text = DiffParser.reviewText(diff.files)
    val cut = text.length < diff.files.joinToString("\n") { it.raw }.length
    return ReviewRequest("changes in ${session.name}", text, host, cut, tab = tabOf(host, guard))
}

/** The recent output of [session]'s active pane, to catch up on. */
fun AppState.workspaceRequest(host: Host, session: TmuxSession): ReviewRequest {
    val guard = TmuxProtocol.TmuxGuard(session.name, session.created)
    val target = host.exec(TmuxProtocol.paneTargetQueryCommand(guard)).takeIf { it.exit == 0 }
        ?.let { TmuxProtocol.parsePaneTarget(it.stdout, guard) } ?: error("Workspace ${session.name} is gone.")
    return request(session.name, paneOutput(host, target), host, AiAsk.Kind.SUMMARY, tabOf(host, guard))
}

/** A waiting agent's prompt to review, or its pane's recent output to catch up on. */
fun AppState.waitingRequest(w: Waiting, kind: AiAsk.Kind): ReviewRequest {
    val text = w.agent.prompt?.block?.takeIf { kind == AiAsk.Kind.REVIEW } ?: paneOutput(w.host, w.agent.pane.target)
    return request("${w.label} · ${w.where}", text, w.host, kind, tabOf(w.host, w.agent.pane.target.guard))
}

private fun paneOutput(host: Host, target: TmuxProtocol.TmuxPaneTarget): String {
    val r = host.exec(TmuxProtocol.recentCaptureCommand(target) ?: error("That pane can't be read."), 10)
    check(r.exit == 0) { if (r.exit == 3) "That pane has gone." else "Could not read the pane: ${r.stderr.trim()}" }
    return r.stdout
}

/** The clipboard's text, to review. */
fun clipboardRequest(): ReviewRequest {
    val text = runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as String }.getOrNull()
    return request("Clipboard", text ?: error("The clipboard holds no text."), LocalHost, AiAsk.Kind.REVIEW, null)
}

/** Adds an answer to [tab]'s AI history. */
fun AppState.keepAnswer(tab: Tab, kind: String, question: String, answer: String) {
    aiHistory[tab] = AiHistory.add(aiHistory[tab].orEmpty(), AiEntry(kind, AiHistory.firstLine(question), LocalTime.now().withNano(0).toString(), answer))
}

/** Uses and saves the AI setup. */
fun AppState.saveAi(p: AiPrefs) {
    ai.value = p
    runCatching { AiStore.save(p) }.onFailure { error.value = "Could not save the AI settings: ${it.message}" }
}

/** Binkline AI is Pro; the other modes are free. */
fun AppState.selectAi(m: AiMode) {
    if (m == AiMode.BINKLINE) gated(ProFeature.BINKLINE_AI) { saveAi(ai.value.copy(mode = m)) } else saveAi(ai.value.copy(mode = m))
}

/** "Key stored" or "No key" for [p]; reads the Keychain, so call it off the UI thread. */
fun AppState.keyHint(p: ApiProvider): String = if (keys.read(Reviewer.keyAccount(p)) != null) "Key stored" else "No key"

/** Stores [key] for [p] in the Keychain; [onError] hears when it could not. */
fun AppState.setKey(p: ApiProvider, key: String, onError: (String) -> Unit) {
    keyBusy += p.id
    scope.launch {
        val (stored, hint) = withContext(Dispatchers.IO) { storeKey(keys, p, key) to keyHint(p) }
        keyHints[p.id] = hint
        keyBusy -= p.id
        if (!stored) onError("Could not store the key in the Keychain.")
    }
}

/** Deletes [p]'s key from the Keychain; with [andProvider] the custom provider goes as well. */
fun AppState.removeKey(p: ApiProvider, andProvider: Boolean) {
    keyBusy += p.id
    scope.launch {
        keyHints[p.id] = withContext(Dispatchers.IO) { deleteKey(keys, p); keyHint(p) }
        keyBusy -= p.id
        if (andProvider) saveAi(ai.value.copy(providers = ai.value.providers.filter { it.id != p.id }))
    }
}
