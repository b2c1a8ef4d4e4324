package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What may be typed into a terminal for the user, and how. */
object InsertPolicy {
    /** Dropped files as shell words with a trailing space; null when there is none or a path can't be typed. */
    fun droppedPaths(paths: List<String>): String? =
        if (paths.isEmpty() || paths.any { p -> p.any(Char::isISOControl) }) null
        else paths.joinToString(" ", postfix = " ", transform = TmuxProtocol::shellQuote)

    /** [text] as one bracketed paste, so the shell takes it as typed text, never as keys. */
    fun pasteBytes(text: String): ByteArray =
        ("\u001b[200~" + text.replace("\u001b", "") + "\u001b[201~").toByteArray(Charsets.UTF_8)

    /** A prompt ends in one of these, then a space. */
    private val promptEnd = Regex(""".*[$#%>❯»:]\s*""")

    /** Why [row] is no plain, empty prompt; null when it is one. */
    fun refusal(row: HopshellTerminal.CursorRow): String? = when {
        row.alternate -> "A full-screen program is running there. Use Copy."
        row.after.isNotBlank() || row.wrapsOn || row.wrappedInto || !promptEnd.matches(row.before) ->
            "The prompt isn't empty. Use Copy."
        else -> null
    }
}

/**
 * Types [text] at [tab]'s prompt without pressing Enter, then shows the tab. Null when it did, else
 * why not: the tab is gone, its tmux pane changed, or its prompt is not plain and empty.
 */
suspend fun insertInto(
    tabs: SnapshotStateList<Tab>,
    page: MutableState<Page?>,
    selected: MutableState<Tab?>,
    tab: Tab,
    text: String,
    target: TmuxProtocol.TmuxPaneTarget?,
): String? {
    if (tab !in tabs || tab.lost) return "That tab is closed. Use Copy."
    if (tab.guard != null && target == null) return "The tmux pane changed. Use Copy."
    val row = tab.widget.cursorRow()
    // tmux holds a workspace tab's own screen on the alternate buffer, so whether the pane runs a
    // full-screen program is for tmux to say.
    val alternate = if (target == null) row.alternate
    else withContext(Dispatchers.IO) { TmuxProtocol.paneAlternateCommand(target)?.let { tab.host.exec(it) } }?.stdout?.trim() != "0"
    InsertPolicy.refusal(row.copy(alternate = alternate))?.let { return it }
    tab.widget.send(QuickCommands.bytes(text, run = false, bracketed = row.bracketed))
    page.value = null
    selected.value = tab
    return null
}
