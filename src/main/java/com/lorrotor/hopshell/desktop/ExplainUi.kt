/*
 * Shows an AI help pane that either explains a terminal selection or asks for one shell command,
 * and sends each prompt to Reviewer without blocking the UI. ExplainPane keeps every piece of pane
 * state in remembered MutableStates. It hands either setter lambdas to the first send overload or
 * the MutableStates themselves to the second, which wraps the first. Each send cancels the
 * previous ask, clears the pane, runs Reviewer.ask on the IO dispatcher and writes the reply back.
 * When the pane leaves, its dispose effect cancels the pending context read and the running ask.
 * ExplainDialog only places the pane in a fixed-size dialog window.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * The pane behind the AI actions. With a selection it explains the selected text; without one
 * it asks for a single command, which the user can copy or insert at the prompt and run
 * themselves.
 */

@Composable
fun ExplainPane(
    req: ExplainRequest,
    ai: AiPrefs,
    keys: Keychain,
    insert: (suspend (String, TmuxProtocol.TmuxPaneTarget?) -> String?)?,
    onClose: () -> Unit,
    onAnswer: ((kind: String, prompt: String, answer: String) -> Unit)? = { _, _, _ -> },
) {
    // The context read and every ask run in this scope, which Compose cancels when the pane leaves
    // the composition.
    val scope = rememberCoroutineScope()
    val ink = MaterialTheme.colorScheme.onSurface
    val dim = MaterialTheme.colorScheme.onSurfaceVariant

    // The target pane and its context, read once off the UI thread; a failure leaves both empty.
    val context = remember {
        // remember makes this read happen once per pane, not on every recomposition. Only Insert
        // awaits it, taking the first part as the pane target. send reads req.context again on its
        // own for the working directory.
        scope.async(Dispatchers.IO) { runCatching { req.context() }.getOrDefault(null to null) }
    }

    // Each state is also kept as its MutableState, which the follow-up and Fix helpers below write.
    // This starts from whether there is a selection, but every send reports its own kind back, so
    // Fix switches an explain pane to COMMAND.
    val kindState = remember {
        // This is only the starting kind. send overwrites it on every ask, and Retry replays the
        // kind stored in last.
        mutableStateOf<AiAsk.Kind?>(
            if (req.selection != null) AiAsk.Kind.EXPLAIN else AiAsk.Kind.COMMAND,
        )
    }
    var kind by kindState
    // Holds the ask now running. send cancels it before starting another, and disposal cancels it
    // too.
    val jobState = remember { mutableStateOf<Deferred<AiAsk.Reply>?>(null) }
    var job by jobState
    // True from the start of a send until its reply is written. While it is true the question
    // fields, Ask and Insert are disabled and the spinner shows.
    val askingState = remember { mutableStateOf(false) }
    var asking by askingState
    // The question shown above the reply, and the reply itself.
    val askedState = remember { mutableStateOf<String?>(null) }
    var asked by askedState
    val replyState = remember { mutableStateOf<AiAsk.Reply?>(null) }
    var reply by replyState
    // The latest text reply to an EXPLAIN ask. It gates the follow-up field, Explain again and
    // Fix, and is the explanation those buttons send back.
    val explainedState = remember { mutableStateOf<AiAsk.Reply.Text?>(null) }
    var explained by explainedState
    // The route shown while no reply names one.
    val viaState = remember { mutableStateOf<AiMode?>(null) }
    var via by viaState
    // The question being typed for the next ask.
    val questionState = remember { mutableStateOf("") }
    var question by questionState
    // An error shown below the reply, apart from a failed reply.
    val problemState = remember { mutableStateOf<String?>(null) }
    var problem by problemState
    // Positive feedback such as "Copied." or the inserted command, shown in the primary colour.
    // Every send clears it.
    val noteState = remember { mutableStateOf<String?>(null) }
    var note by noteState
    // Kept as plain state because only the Insert button in this composable writes it.
    var inserting by remember { mutableStateOf(false) }
    var expanded by remember { mutableStateOf(false) }
    // Enough to ask again after a failed reply.
    val lastState = remember { mutableStateOf<Triple<AiAsk.Kind, AiMode, String>?>(null) }
    // Written by send as (kind, mode, prompt) before each ask, so Retry can replay exactly that
    // request after an Error reply.
    var last by lastState

    // Unit key, so this runs once when the pane appears. With a selection it starts explaining at
    // once, passing a null question so no "You asked" line shows. Without a selection nothing is
    // sent until the user asks.
    LaunchedEffect(Unit) {
        req.selection?.let { selection ->
            job = send(
                scope, { job }, { kind = it }, { last = it }, { asked = it }, { reply = it },
                { problem = it }, { note = it }, { asking = it }, onAnswer, req, ai, keys,
                { via = it }, { explained = it },
                AiAsk.Kind.EXPLAIN, ai.mode, AiAsk.explainPrompt(selection), null,
            )
        }
    }
    // Unit key, so onDispose runs only when the pane leaves the composition.
    DisposableEffect(Unit) {
        onDispose {
            context.cancel()
            // job is read at dispose time, so whichever ask started last is the one cancelled.
            job?.cancel()
        }
    }

    // First non-null wins: the reply's own route, then the route of the last text reply, then the
    // effective preferred mode unless it is AUTO, and finally HOST. For example, with no reply yet
    // and an AUTO effective mode, the header shows the HOST route.
    val routeVia = reply?.via
        ?: via
        ?: AiMode.effective(ai.mode).takeIf { it != AiMode.AUTO }
        ?: AiMode.HOST
    val route = Reviewer.via(routeVia, req.host, ai)

    // Null for an Error reply or while nothing has come back.
    val text = (reply as? AiAsk.Reply.Text)?.text
    // Parsed only for COMMAND asks. A null result makes the body show the raw text and hides
    // Insert.
    val command = if (kind == AiAsk.Kind.COMMAND) text?.let { AiAsk.parseCommand(it) } else null

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .padding(18.dp),
    ) {
        // The weight gives this scrolling part all the height left over, so the divider and button
        // rows stay pinned to the bottom.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            req.selection?.let { selection ->
                val lines = selection.lines()
                // A selection pane whose kind became COMMAND through Fix is labelled "Fix". For
                // example, a one-line selection of 12 chars reads "Explain · 1 line · 12 chars ·
                // via …".
                Text(
                    "${if (kind == AiAsk.Kind.EXPLAIN) "Explain" else "Fix"} · " +
                        "${lines.size} line${if (lines.size == 1) "" else "s"} · " +
                        "${selection.length} chars · via $route",
                    color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
                // Long selections show only their first and last three lines until expanded.
                val long = lines.size > 6
                val shown = if (long && !expanded) {
                    (lines.take(3) + "…" + lines.takeLast(3)).joinToString("\n")
                } else {
                    selection
                }
                Text(
                    shown,
                    Modifier
                        .padding(top = 8.dp).fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(8.dp),
                    color = ink, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                )
                // The toggle appears only when lines were actually hidden.
                if (long) {
                    TextButton({ expanded = !expanded }) {
                        Text(if (expanded) "Show fewer lines" else "Show all ${lines.size} lines")
                    }
                }
            } ?: run {
                Text(
                    "Ask AI · ${req.host.title} · via $route",
                    color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
                // This hint is shown only before the first ask has started.
                if (reply == null && !asking) {
                    Text(
                        "Describe what you want. The answer is one command; nothing runs " +
                            "unless you insert it and press Enter yourself.",
                        Modifier.padding(top = 4.dp),
                        color = dim, fontSize = 12.sp,
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            // Present only when the current ask carried a typed question; explain and Fix asks
            // pass none.
            asked?.let { Text("You asked: $it", Modifier.padding(bottom = 6.dp), color = dim, fontSize = 12.sp) }

            // A null reply that is not being asked for shows nothing.
            when (val r = reply) {
                null -> if (asking) Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Asking…", color = dim, fontSize = 13.sp)
                }
                is AiAsk.Reply.Error -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(r.message, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    // Offered only once a request has been recorded. It resends the stored kind,
                    // mode and prompt.
                    last?.let { (k, m, p) ->
                        TextButton({
                            // The current asked value is passed back in, so the "You asked" line
                            // survives the retry.
                            job = send(
                                scope, { job }, { kind = it }, { last = it }, { asked = it }, { reply = it },
                                { problem = it }, { note = it }, { asking = it }, onAnswer, req, ai, keys,
                                { via = it }, { explained = it }, k, m, p, asked,
                            )
                        }) { Text("Retry") }
                    }
                }
                is AiAsk.Reply.Text -> if (kind == AiAsk.Kind.EXPLAIN) {
                    SelectionContainer {
                        Text(r.text, color = ink, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                    }
                } else if (command == null) {
                    // An answer that does not parse as one command is shown as written.
                    SelectionContainer {
                        Text(
                            r.text,
                            color = ink, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
                        )
                    }
                } else {
                    // The parsed command sits in its own selectable box, with the explanation and
                    // a caution below it.
                    Column {
                        SelectionContainer {
                            Text(
                                command.command,
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(MaterialTheme.colorScheme.surface)
                                    .padding(10.dp),
                                color = ink, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
                            )
                        }
                        if (command.explanation.isNotBlank()) {
                            Text(command.explanation, Modifier.padding(top = 8.dp), color = ink, fontSize = 13.sp)
                        }
                        Text(
                            "Insert types it at an empty prompt, without Enter. " +
                                "Check it before you run it.",
                            Modifier.padding(top = 8.dp), color = dim, fontSize = 12.sp,
                        )
                    }
                }
            }

            // Notes and problems come from copy, insert and report, separate from the reply area.
            note?.let { Text(it, Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp) }
            problem?.let { Text(it, Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        }

        HorizontalDivider(Modifier.padding(vertical = 8.dp))

        // Copied into a local val so the click lambdas below see a stable non-null value.
        val explanation = explained
        val canAsk = !asking && question.isNotBlank()
        // Only one question row shows. A command pane gets the command field, and an explain pane
        // gets the follow-up field only once an explanation exists.
        if (kind == AiAsk.Kind.COMMAND) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    question, { question = it }, Modifier.weight(1f), singleLine = true,
                    enabled = !asking,
                    placeholder = { Text("Ask for a command on ${req.host.title}") },
                )
                Spacer(Modifier.width(8.dp))
                // The trimmed question is used both inside the prompt and as the "You asked" text.
                // The field is cleared right after the ask starts, so asked now carries it.
                Button(enabled = canAsk, onClick = {
                    job = send(
                        scope, { job }, { kind = it }, { last = it },
                        { asked = it }, { reply = it }, { problem = it }, { note = it },
                        { asking = it }, onAnswer, req, ai, keys, { via = it }, { explained = it },
                        AiAsk.Kind.COMMAND, ai.mode,
                        AiAsk.askPrompt(req, question.trim(), null, null), question.trim(),
                    )
                    question = ""
                }) { Text("Ask") }
            }
        } else if (explanation != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    question, { question = it }, Modifier.weight(1f), singleLine = true,
                    enabled = !asking,
                    placeholder = { Text("Ask what it means first") },
                )
                Spacer(Modifier.width(8.dp))
                // Goes through the MutableState helpers. If the follow-up is too long, that helper
                // sets a problem and keeps the typed text.
                Button(enabled = canAsk, onClick = {
                    submitFollowUp(
                        req, explanation, ai, questionState, problemState, viaState, scope, jobState, kindState,
                        lastState, askedState, replyState, noteState, askingState, onAnswer, keys, explainedState,
                    )
                }) { Text("Ask more") }
            }
        }

        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Shown only while an explanation is on screen and no ask is running. After Fix the
            // kind is COMMAND, so both buttons disappear.
            if (kind == AiAsk.Kind.EXPLAIN && explanation != null && !asking) {
                TextButton({
                    job = send(
                        scope, { job }, { kind = it }, { last = it }, { asked = it }, { reply = it },
                        { problem = it }, { note = it }, { asking = it }, onAnswer, req, ai, keys,
                        { via = it }, { explained = it }, AiAsk.Kind.EXPLAIN, ai.mode,
                        AiAsk.explainPrompt(req.selection ?: return@TextButton, explanation.text),
                    )
                }) { Text("Explain again") }
                TextButton({
                    submitFix(
                        req, explanation, ai, problemState, viaState, scope, jobState, kindState, lastState,
                        askedState, replyState, noteState, askingState, onAnswer, keys, explainedState,
                    )
                }) { Text("Fix") }
            }
            // Weighted spacer that pushes the remaining buttons to the right edge.
            Spacer(Modifier.weight(1f))
            if (command != null) {
                // Only the command line is copied, not its explanation.
                TextButton({ copyText(command.command); note = "Copied." }) { Text("Copy") }
                TextButton({
                    // When report returns false, the user is told the report was copied and where
                    // to send it.
                    if (!AppInfo.report(text!!)) {
                        problem = "Report copied. Send it to support@vendor.example."
                    }
                }) { Text("Report") }
                // Offered only when the caller can type into a pane.
                insert?.let { typeAt ->
                    Button(enabled = !asking && !inserting, onClick = {
                        scope.launch {
                            inserting = true
                            runCatching {
                                // If the context read failed, both parts are null, so insert refuses
                                // instead of typing into an unknown pane; a refusal is the problem below.
                                typeAt(command.command, context.await().first)?.let { error(it) }
                                command.command
                            }
                                .onSuccess { inserted -> note = "Inserted: $inserted    Check it, then press Enter." }
                                .onFailure { problem = it.message ?: "Could not insert." }
                            // Runs after both success and failure, so the button is enabled again.
                            inserting = false
                        }
                    }) { Text("Insert") }
                }
            } else if (kind == AiAsk.Kind.EXPLAIN && text != null) {
                // The explanation text is copied without setting a note.
                TextButton({ copyText(text) }) { Text("Copy") }
            }
            // Report is also offered for any text that did not parse as a command, explanations
            // included.
            if (command == null && text != null) {
                TextButton({
                    if (!AppInfo.report(text)) {
                        problem = "Report copied. Send it to support@vendor.example."
                    }
                }) { Text("Report") }
            }
            Spacer(Modifier.width(8.dp))
            TextButton(onClose) { Text("Close") }
        }
    }

}

/**
 * Cancels any running ask, resets the pane and asks the reviewer off the UI thread. The pane keeps
 * the returned job, so the next send and closing the pane cancel it.
 */
fun send(
    scope: CoroutineScope, job: () -> Job?, setKind: (AiAsk.Kind) -> Unit,
    setLast: (Triple<AiAsk.Kind, AiMode, String>?) -> Unit, setAsked: (String?) -> Unit,
    setReply: (AiAsk.Reply?) -> Unit, setProblem: (String?) -> Unit, setNote: (String?) -> Unit,
    setAsking: (Boolean) -> Unit, onAnswer: ((String, String, String) -> Unit)?,
    req: ExplainRequest, ai: AiPrefs, keys: Keychain, setVia: (AiMode?) -> Unit,
    setExplained: (AiAsk.Reply.Text?) -> Unit,
    k: AiAsk.Kind, mode: AiMode, prompt: String, about: String? = null,
): Deferred<AiAsk.Reply> {
    // Reads the job through the getter at call time. Cancelling interrupts the older ask's
    // blocking call, so its reply is never written over this one.
    job()?.cancel()
    // Setting the kind first lets a Fix from an explain pane switch the pane to its command view
    // at once.
    setKind(k)
    // Recorded before the ask runs, so even a failed ask can be retried.
    setLast(Triple(k, mode, prompt))
    setAsked(about)
    // Clears the old reply, problem and note; with asking set, the body shows the spinner.
    setReply(null)
    setProblem(null)
    setNote(null)
    setAsking(true)
    // The caller stores this Deferred as the pane's job, which lets the next send and disposal
    // cancel it.
    return scope.async {
        // A failing context counts as no working directory.
        val cwd = runInterruptible(Dispatchers.IO) { runCatching(req.context).getOrDefault(null to null) }.second
        val r = runInterruptible(Dispatchers.IO) {
            // Any exception becomes an Error reply carrying the mode it was asked with. A null
            // message falls back to "Ask failed".
            runCatching { Reviewer.ask(req.host, prompt, mode, ai, keys, k, cwd) }
                .getOrElse { AiAsk.Reply.Error(it.message ?: "Ask failed", mode = mode) }
        }
        // The reply is written before asking is cleared, so the pane never shows neither spinner
        // nor reply.
        setReply(r)
        setAsking(false)
        // Error replies leave the route, the explanation and onAnswer untouched.
        if (r is AiAsk.Reply.Text) {
            setVia(r.via)
            if (k == AiAsk.Kind.EXPLAIN) setExplained(r)
            // The label is "Explain" for explain asks. A command ask with no question but a
            // selection, which is how Fix sends, reports "Fix", and anything else reports "Ask".
            // For example, a Fix on "ls: x" reports ("Fix", "ls: x", reply text).
            onAnswer?.invoke(
                if (k == AiAsk.Kind.EXPLAIN) "Explain" else if (about == null && req.selection != null) "Fix" else "Ask",
                about ?: req.selection ?: "",
                r.text,
            )
        }
        // The reply also becomes the Deferred's result.
        r
    }
}

// ---- AI contextual-help dialog ----------------------------------------------------------------
// The explain pane in its own dialog window.

@Composable
fun ExplainDialog(
    req: ExplainRequest,
    ai: AiPrefs,
    keys: Keychain,
    insert: (suspend (String, TmuxProtocol.TmuxPaneTarget?) -> String?)?,
    onAnswer: (action: String, subject: String, answer: String) -> Unit = {_, _, _ -> },
    onClose: () -> Unit,
) {
    // Closing the window and the pane's Close button both end in onClose.
    DialogWindow(
        onCloseRequest = onClose,
        state = rememberDialogState(
            size = DpSize(620.dp, 580.dp),
        ),
        title = if (req.selection != null) "Explain with AI" else "Ask AI for a command",
    ) {
        ExplainPane(req, ai, keys, insert, onClose, onAnswer)
    }
}

/** [send] for a pane that keeps its state in MutableStates. */
fun send(
    scope: CoroutineScope, jobState: MutableState<Deferred<AiAsk.Reply>?>,
    kindState: MutableState<AiAsk.Kind?>, lastState: MutableState<Triple<AiAsk.Kind, AiMode, String>?>,
    askedState: MutableState<String?>, replyState: MutableState<AiAsk.Reply?>,
    problemState: MutableState<String?>, noteState: MutableState<String?>,
    askingState: MutableState<Boolean>, onAnswer: ((String, String, String) -> Unit)?,
    req: ExplainRequest, ai: AiPrefs, keys: Keychain, viaState: MutableState<AiMode?>,
    explainedState: MutableState<AiAsk.Reply.Text?>,
    kind: AiAsk.Kind, mode: AiMode, prompt: String, question: String?,
) {
    // The job getter reads jobState.value at call time, so the ask already stored there is
    // cancelled before the new Deferred replaces it.
    jobState.value = send(
        scope, { jobState.value }, { kindState.value = it }, { lastState.value = it },
        { askedState.value = it }, { replyState.value = it }, { problemState.value = it }, { noteState.value = it },
        { askingState.value = it }, onAnswer,
        req, ai, keys, { viaState.value = it }, { explainedState.value = it }, kind, mode, prompt, question,
    )
}

/**
 * Thin accessors over MutableState, used by the submit and insert helpers below.
 */
private fun question(s: MutableState<String>): String = s.value
private fun asked(s: MutableState<String?>): String? = s.value
private fun setQuestion(s: MutableState<String>, v: String) { s.value = v }
private fun setProblem(s: MutableState<String?>, v: String?) { s.value = v }
private fun setNote(s: MutableState<String?>, v: String?) { s.value = v }
private fun setInserting(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun viaMode(s: MutableState<AiMode?>): AiMode? = s.value
private fun isExpanded(s: MutableState<Boolean>): Boolean = s.value

/** Stops the pending insert context and the running request when the pane leaves. */
private fun cancelOnDispose(
    context: Deferred<*>,
    jobState: MutableState<Deferred<AiAsk.Reply>?>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult = effectScope.onDispose {
    // Cancels the context read first and then whatever job the state holds at dispose time.
    context.cancel()
    jobState.value?.cancel()
}

/** Label of the button that expands or collapses the shown lines. */
@Composable
private fun expandLabel(lines: List<String>, expandedState: MutableState<Boolean>, scope: RowScope) {
    // Chooses the label from the current expanded state; the count is the full number of lines.
    Text(
        text = if (isExpanded(expandedState)) "Show less" else "Show all ${lines.size} lines",
        fontSize = 12.sp,
    )
}

/** Sends a prompt again, keeping the question it was first asked with. */
private fun askAndSend(
    kind: AiAsk.Kind,
    mode: AiMode,
    prompt: String,
    askedState: MutableState<String?>,
    scope: CoroutineScope,
    jobState: MutableState<Deferred<AiAsk.Reply>?>,
    kindState: MutableState<AiAsk.Kind?>,
    lastState: MutableState<Triple<AiAsk.Kind, AiMode, String>?>,
    replyState: MutableState<AiAsk.Reply?>,
    problemState: MutableState<String?>,
    noteState: MutableState<String?>,
    askingState: MutableState<Boolean>,
    onAnswer: ((String, String, String) -> Unit)?,
    req: ExplainRequest,
    ai: AiPrefs,
    keys: Keychain,
    viaState: MutableState<AiMode?>,
    explainedState: MutableState<AiAsk.Reply.Text?>,
) {
    // Passes the current "You asked" text back as the question, so a resend keeps it.
    send(
        scope, jobState, kindState, lastState, askedState, replyState, problemState, noteState,
        askingState, onAnswer, req, ai, keys, viaState, explainedState, kind, mode, prompt,
        question = asked(askedState),
    )
}

@Composable
private fun replyText(reply: AiAsk.Reply, ink: Color) {
    // Body font, unlike the monospace reply text the pane itself shows.
    Text((reply as AiAsk.Reply.Text).text, color = ink, fontSize = 13.sp)
}

/** A text reply with no command in it: say so, and show what did come back. */
@Composable
private fun unusableReply(reply: AiAsk.Reply, ink: Color) {
    // Puts a fixed lead line in front of the raw reply.
    Text(
        "No usable command came back:\n${(reply as AiAsk.Reply.Text).text}",
        color = ink, fontSize = 13.sp,
    )
}

/** Shows the suggested command in a monospace box. */
@Composable
private fun commandLine(askCommand: AiAsk.Command, ink: Color) {
    // Uses the same box styling as the command shown in the pane.
    Text(
        text = askCommand.command,
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(10.dp),
        fontFamily = FontFamily.Monospace,
        color = ink,
        fontSize = 13.sp,
    )
}

private fun questionChanged(questionState: MutableState<String>, value: String) {
    setQuestion(questionState, value)
}

@Composable
private fun questionLabel(req: ExplainRequest) {
    // The label depends only on whether the request has a selection.
    Text(if (req.selection == null) "What do you want to do?" else "Ask for a different command")
}

private fun submitQuestion(
    req: ExplainRequest,
    ai: AiPrefs,
    questionState: MutableState<String>,
    problemState: MutableState<String?>,
    viaState: MutableState<AiMode?>,
    scope: CoroutineScope,
    jobState: MutableState<Deferred<AiAsk.Reply>?>,
    kindState: MutableState<AiAsk.Kind?>,
    lastState: MutableState<Triple<AiAsk.Kind, AiMode, String>?>,
    askedState: MutableState<String?>,
    replyState: MutableState<AiAsk.Reply?>,
    noteState: MutableState<String?>,
    askingState: MutableState<Boolean>,
    onAnswer: ((String, String, String) -> Unit)?,
    keys: Keychain,
    explainedState: MutableState<AiAsk.Reply.Text?>,
) {
    val text = question(questionState).trim()
    // A null result means the question is too long. A problem is shown and nothing is sent, and
    // the field keeps the text so it can be shortened.
    val command = AiAsk.commandAsk(text, req.selection)
    if (command == null) {
        setProblem(problemState, "Ask a shorter question (up to 2000 characters).")
        return
    }
    send(
        scope, jobState, kindState, lastState, askedState, replyState, problemState, noteState,
        askingState, onAnswer, req, ai, keys, viaState, explainedState,
        kind = AiAsk.Kind.COMMAND, mode = viaMode(viaState) ?: ai.mode,
        prompt = command, question = text,
    )
    // The field is cleared only after the ask has started.
    setQuestion(questionState, "")
}

private fun questionEdited(questionState: MutableState<String>, value: String) {
    setQuestion(questionState, value)
}

private fun submitFollowUp(
    req: ExplainRequest,
    explanation: AiAsk.Reply.Text,
    ai: AiPrefs,
    questionState: MutableState<String>,
    problemState: MutableState<String?>,
    viaState: MutableState<AiMode?>,
    scope: CoroutineScope,
    jobState: MutableState<Deferred<AiAsk.Reply>?>,
    kindState: MutableState<AiAsk.Kind?>,
    lastState: MutableState<Triple<AiAsk.Kind, AiMode, String>?>,
    askedState: MutableState<String?>,
    replyState: MutableState<AiAsk.Reply?>,
    noteState: MutableState<String?>,
    askingState: MutableState<Boolean>,
    onAnswer: ((String, String, String) -> Unit)?,
    keys: Keychain,
    explainedState: MutableState<AiAsk.Reply.Text?>,
) {
    val text = question(questionState).trim()
    // This requires a selection. The pane offers follow-ups only once an explanation exists, and
    // explain asks are sent only from a selection.
    val prompt = AiAsk.explainFollowUp(req.selection!!, explanation.text, text)
    if (prompt == null) {
        setProblem(problemState, "Ask a shorter question (up to 2000 characters).")
        return
    }
    send(
        scope, jobState, kindState, lastState, askedState, replyState, problemState, noteState,
        askingState, onAnswer, req, ai, keys, viaState, explainedState,
        kind = AiAsk.Kind.EXPLAIN, mode = viaMode(viaState) ?: ai.mode,
        prompt = prompt, question = text,
    )
    setQuestion(questionState, "")
}

/** Asks for a command that follows from the selected text and the latest explanation. */
private fun submitFix(
    req: ExplainRequest,
    explanation: AiAsk.Reply.Text,
    ai: AiPrefs,
    problemState: MutableState<String?>,
    viaState: MutableState<AiMode?>,
    scope: CoroutineScope,
    jobState: MutableState<Deferred<AiAsk.Reply>?>,
    kindState: MutableState<AiAsk.Kind?>,
    lastState: MutableState<Triple<AiAsk.Kind, AiMode, String>?>,
    askedState: MutableState<String?>,
    replyState: MutableState<AiAsk.Reply?>,
    noteState: MutableState<String?>,
    askingState: MutableState<Boolean>,
    onAnswer: ((String, String, String) -> Unit)?,
    keys: Keychain,
    explainedState: MutableState<AiAsk.Reply.Text?>,
) {
    // Combines a fixed instruction with the selection and the explanation. A null result means the
    // combined text is too long.
    val prompt = AiAsk.commandAsk(
        "Give a command that fixes or does what this text and your latest explanation " +
            "are about. If the cause is unclear, a typo or a wrong path, give a command that " +
            "checks rather than changes anything. Use sudo only when the error is about permissions.",
        req.selection,
        explanation.text,
    )
    if (prompt == null) {
        setProblem(problemState, "This text and its explanation are too long to ask for a fix.")
        return
    }
    send(
        scope, jobState, kindState, lastState, askedState, replyState, problemState, noteState,
        askingState, onAnswer, req, ai, keys, viaState, explainedState,
        // A fix has no typed question behind it.
        kind = AiAsk.Kind.COMMAND, mode = viaMode(viaState) ?: ai.mode,
        prompt = prompt, question = null,
    )
}

/** Inserts the command into the terminal once its context is ready. */
private fun <T> insertCommand(
    scope: CoroutineScope,
    insertingState: MutableState<Boolean>,
    problemState: MutableState<String?>,
    noteState: MutableState<String?>,
    context: Deferred<T>,
    insert: (T, String) -> Unit,
    command: AiAsk.Command,
) {
    // Clears old messages and marks the insert as running before the coroutine starts.
    setInserting(insertingState, true)
    setProblem(problemState, null)
    setNote(noteState, null)
    scope.launch {
        try {
            // Waits for the context, then hands it to insert first and the command line second.
            insert(context.await(), command.command)
        } finally {
            // finally clears the flag even when insert throws or the coroutine is cancelled.
            setInserting(insertingState, false)
        }
    }
}
