/*
 * Shows one pane's git changes in a resizable dialog window and lets the user review, refresh,
 * copy or close them. The dialog calls the caller's load function through refresh and keeps the
 * latest result, an error text and a busy flag in remembered state. From that result it draws a
 * summary, warnings, one collapsible card per changed file and the untracked list. diffError turns
 * a result's failure flags into a message, and reviewable gates every Review button on that
 * message being absent and on files being present.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Reviewable only when it read cleanly and found files. */
fun reviewable(r: DiffParser.Result): Boolean = diffError(r) == null && r.files.isNotEmpty()

/** A plain-language account of a failed read, or null when the result is fine. */
fun diffError(r: DiffParser.Result): String? = when {
    // notGit is checked first, so a folder outside git reports that even when failed is also set;
    // a blank dir falls back to generic wording.
    r.notGit -> "Not a git folder: ${r.dir.ifEmpty { "this pane's folder" }}"
    r.failed == 90 -> "This repo's git filter settings can't be switched off safely, " +
        "so Binkline did not read it."
    r.failed == 91 -> "This is a partial clone and the host's git is older than 2.46, " +
        "so reading it could start a download. Binkline did not read it."
    // Codes 90 and 91 have their own wording above; any other non-null exit code gets this generic
    // retry message.
    r.failed != null -> "git could not read the changes (exit ${r.failed}). " +
        "Retry, or run git diff in the terminal."
    else -> null
}

/**
 * Dismissable changes view for one pane. [load] runs off the UI thread;
 * [onReview] gets the full Result together with the files to review.
 */
@Composable
fun ViewChangesDialog(
    name: String,
    focus: Int,
    load: () -> DiffParser.Result,
    onReview: (DiffParser.Result, List<DiffParser.FileDiff>) -> Unit,
    onClose: () -> Unit,
    focusFile: String? = null,
) {
    // onCloseRequest and the Close button both call onClose, so the window's own close box and the
    // button behave the same.
    DialogWindow(
        onCloseRequest = onClose,
        state = rememberDialogState(size = DpSize(760.dp, 640.dp)),
        title = "Changes in $name",
        resizable = true,
    ) {
        // Runs again each time the caller passes a different focus value, so the window can be
        // brought forward again while it stays open.
        LaunchedEffect(focus) { focusDialog(window) }
        val scope = rememberCoroutineScope()
        val resultState = remember { mutableStateOf<DiffParser.Result?>(null) }
        val errorState = remember { mutableStateOf<String?>(null) }
        val busyState = remember { mutableStateOf(false) }
        // The delegated reads make the UI recompose on changes, while the raw holders are what
        // refresh receives so it can write to them.
        val result by resultState
        val error by errorState
        val busy by busyState
        // The initial effect and the Refresh button both go through this local function, so they
        // always pass the same scope and holders.
        fun refresh() { refresh(scope, busyState, errorState, load, resultState) }
        // Keyed on Unit, so the first load starts once when the dialog first composes and not on
        // later recompositions.
        LaunchedEffect(Unit) { refresh() }

        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The folder line appears only after a result with a non-empty dir has arrived.
                result?.dir?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

                // weight(1f) gives the scrolling list whatever height is left, so the button row
                // below stays on screen however long the diff is.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    val r = result
                    when {
                        r == null -> {} // nothing read yet, or the last read failed
                        // diffError returns non-null whenever notGit is set, because that is its
                        // first branch, so the !! cannot throw here.
                        r.notGit -> Text(diffError(r)!!)
                        else -> {
                            val theme = LocalAppTheme.current
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top) {
                                Text(when {
                                    r.files.isNotEmpty() ->
                                        "${r.files.size} file${if (r.files.size == 1) "" else "s"}"
                                    // With no files, "No changes" appears only for a clean,
                                    // untruncated read; a failed or cut-off read with no files
                                    // says "Nothing to show" instead.
                                    r.failed == null && !r.truncated -> "No changes"
                                    else -> "Nothing to show"
                                })
                                if (r.files.isNotEmpty()) {
                                    Text("+${r.adds}", color = hex(theme.ok))
                                    Text("\u2212${r.dels}", color = hex(theme.err))
                                }
                            }
                            // notGit was handled above, so only failed codes reach this line; the
                            // text sits beside the error state shown near the top.
                            diffError(r)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                            if (r.submodules) Text("Changes inside submodules are not shown.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            if (r.truncated) Text(
                                "Large change: the end is cut off. Only the first part is shown.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // The focused file comes first.
                            val files = r.files.sortedBy { it.path != focusFile }
                            // sortedBy is stable and false sorts before true, so the focused file
                            // leads and the other files keep their parsed order.
                            files.forEach { f ->
                                key(f.path, focusFile) {
                                    // Keying on focusFile rebuilds the cards when it changes, so
                                    // startOpen is read again; otherwise each card's remembered
                                    // open state would keep its first value.
                                    DiffFileCard(f, canReview = reviewable(r),
                                        startOpen = f.path == focusFile,
                                        onReview = { onReview(r, listOf(f)) })
                                }
                            }
                            if (r.untracked.isNotEmpty()) {
                                Text("New, not tracked by git")
                                r.untracked.forEach {
                                    Text(it, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                                }
                                // The notice appears once the untracked list reaches
                                // DiffParser.MAX_UNTRACKED entries.
                                if (r.untracked.size >= DiffParser.MAX_UNTRACKED) {
                                    Text("Only the first 50 are listed.")
                                }
                            }
                        }
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    result?.let {
                        // Passes every file to onReview, while each card's own Review button
                        // passes only its file.
                        if (reviewable(it)) {
                            Button(
                                onClick = { onReview(it, it.files) },
                                enabled = !busy,
                            ) { ReviewLabel() }
                        }
                    }
                    // Review and Refresh are disabled while a load is busy; Close stays enabled.
                    OutlinedButton(
                        onClick = { refresh() },
                        enabled = !busy,
                    ) { RefreshLabel() }
                    OutlinedButton(
                        onClick = onClose,
                    ) { CloseLabel() }
                }
            }
        }
    }
}

/**
 * Draws one file as a card whose header toggles the body open, with the path, status, old path and
 * line counts. The body shows at most 400 diff lines across all hunks until the user asks for all
 * of them. It also offers Review and a copy of the file's raw diff text.
 */
@Composable
private fun DiffFileCard(
    file: DiffParser.FileDiff,
    canReview: Boolean,
    startOpen: Boolean,
    onReview: () -> Unit,
) {
    // startOpen seeds the state only when the card first composes; the caller's key is what resets
    // it.
    var open by remember { mutableStateOf(startOpen) }
    var all by remember { mutableStateOf(false) }
    val theme = LocalAppTheme.current
    val clipboard = LocalClipboardManager.current

    Surface(
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.fillMaxWidth()) {
            Surface(onClick = { open = !open }, modifier = Modifier.fillMaxWidth(), color = Color.Transparent) {
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(file.path, fontFamily = FontFamily.Monospace,
                            overflow = TextOverflow.StartEllipsis, maxLines = 1)
                        // A renamed or copied file with an oldPath reads, for example, "label from
                        // old/name"; otherwise only the status label is shown.
                        Text("${file.status.label}${file.oldPath?.let { " from $it" } ?: ""}",
                            fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Text("+${file.adds}", color = hex(theme.ok))
                    Text("\u2212${file.dels}", color = hex(theme.err))
                    Text(if (open) "\u25be" else "\u25b8")
                }
            }
            if (open) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A file with no hunks still opens: binary files and mode-only or name-only
                    // changes each get an explanation.
                    if (file.hunks.isEmpty()) Text(
                        if (file.status == DiffParser.Status.BINARY) "Binary file: no text to show."
                        else "No text changes (mode or name only).",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    val cap = if (all) Int.MAX_VALUE else 400
                    var remaining = cap
                    // return@forEach only skips the rest of one iteration. Example: hunks of 300,
                    // 250 and 80 lines show 300, then 100 of the second, and the third is skipped
                    // with its header.
                    file.hunks.forEach { h ->
                        if (remaining <= 0) return@forEach
                        val shown = h.lines.take(remaining)
                        remaining -= shown.size
                        Text(h.header, color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                        Text(buildAnnotatedString {
                            shown.forEachIndexed { i, line ->
                                val tint = when {
                                    line.startsWith("+") -> hex(theme.ok)
                                    line.startsWith("-") -> hex(theme.err)
                                    else -> null
                                }
                                // Added and removed lines get a faint background in the theme's ok
                                // or err colour; context lines stay plain.
                                if (tint != null) withStyle(SpanStyle(background = tint.copy(alpha = 0.16f))) {
                                    append(line)
                                } else append(line)
                                // Newlines go only between lines, so a hunk's text does not end
                                // with a blank row.
                                if (i < shown.lastIndex) append('\n')
                            }
                        }, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                            lineHeight = 16.sp)
                    }
                    // Counts every line in every hunk, not just the shown ones, so the button
                    // gives the full figure, such as 630 in the example above.
                    val total = file.hunks.sumOf { it.lines.size }
                    if (!all && total > 400) {
                        TextButton(onClick = { all = true }) { Text("Show all $total lines") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        // canReview is the same for every card, because the caller computes it
                        // from reviewable on the whole result.
                        if (canReview) {
                            OutlinedButton(
                                onClick = onReview,
                            ) { ReviewLabel() }
                        }
                        OutlinedButton(
                            onClick = { clipboard.setText(AnnotatedString(file.raw)) },
                        ) { CopyLabel() }
                    }
                }
            }
        }
    }
}
