package com.lorrotor.hopshell.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/** Stops the pending insert context and the running request when the pane leaves. */
private fun cancelOnDispose(
    context: Deferred<*>,
    jobState: MutableState<Deferred<AiAsk.Reply>?>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult = effectScope.onDispose {
    // Both are cancelled because the pane can leave while the context is pending or a request is
    // running.
    context.cancel()
    // No request may be running, so the job can be null.
    jobState.value?.cancel()
}

/** Label of the button that expands or collapses the shown lines. */
@Composable
private fun expandLabel(lines: List<String>, expandedState: MutableState<Boolean>, scope: RowScope) {
    // With 12 lines collapsed, this reads "Show all 12 lines".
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
    askedState: MutableState<String>,
    scope: CoroutineScope,
    jobState: MutableState<Deferred<AiAsk.Reply>?>,
    kindState: MutableState<AiAsk.Kind?>,
    lastState: MutableState<Pair<AiAsk.Kind, AiMode>?>,
    replyState: MutableState<AiAsk.Reply?>,
    problemState: MutableState<String?>,
    noteState: MutableState<String?>,
    askingState: MutableState<Boolean>,
    onAnswer: (ExplainRequest, AiAsk.Command, AiAsk.Kind) -> Unit,
    req: ExplainRequest,
    ai: AiPrefs,
    keys: Keychain,
    viaState: MutableState<AiMode?>,
    explainedState: MutableState<AiAsk.Reply.Text?>,
) {
    // Reusing the stored question means a resend is labelled with what the user first typed, not
    // the prompt text.
    send(
        scope, jobState, kindState, lastState, askedState, replyState, problemState, noteState,
        askingState, onAnswer, req, ai, keys, viaState, explainedState, kind, mode, prompt,
        question = asked(askedState),
    )
}

@Composable
private fun replyText(reply: AiAsk.Reply, ink: Color) {
    // Callers must pass a Text reply. Any other reply kind throws on this cast.
    Text((reply as AiAsk.Reply.Text).text, color = ink, fontSize = 13.sp)
}

/** A text reply with no command in it: say so, and show what did come back. */
@Composable
private fun unusableReply(reply: AiAsk.Reply, ink: Color) {
    // Same precondition as the plain reply: the cast throws for anything but a Text reply.
    Text(
        "No usable command came back:\n${(reply as AiAsk.Reply.Text).text}",
        color = ink, fontSize = 13.sp,
    )
}

/** Shows the suggested command in a monospace box. */
@Composable
private fun commandLine(askCommand: AiAsk.Command, ink: Color) {
    // Full width, so long commands wrap inside the box and do not overflow it.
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
    // Without a selection the field asks for a task; with one it asks for a different command for
    // that text.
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
    lastState: MutableState<Pair<AiAsk.Kind, AiMode>?>,
    askedState: MutableState<String>,
    replyState: MutableState<AiAsk.Reply?>,
    noteState: MutableState<String?>,
    askingState: MutableState<Boolean>,
    onAnswer: (ExplainRequest, AiAsk.Command, AiAsk.Kind) -> Unit,
    keys: Keychain,
    explainedState: MutableState<AiAsk.Reply.Text?>,
) {
    val text = question(questionState).trim()
    val command = AiAsk.commandAsk(text, req.selection)
    // Null means the question is too long. Returning before the clear below keeps the text for
    // editing.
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
    // Cleared only after a successful send.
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
    lastState: MutableState<Pair<AiAsk.Kind, AiMode>?>,
    askedState: MutableState<String>,
    replyState: MutableState<AiAsk.Reply?>,
    noteState: MutableState<String?>,
    askingState: MutableState<Boolean>,
    onAnswer: (ExplainRequest, AiAsk.Command, AiAsk.Kind) -> Unit,
    keys: Keychain,
    explainedState: MutableState<AiAsk.Reply.Text?>,
) {
    val text = question(questionState).trim()
    // Follow-ups need a selection: a null one throws here instead of sending a prompt without it.
    val prompt = AiAsk.explainFollowUp(req.selection!!, explanation.text, text)
    // Null means the combined prompt is too long, so nothing is sent and the typed question is
    // kept.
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
    lastState: MutableState<Pair<AiAsk.Kind, AiMode>?>,
    askedState: MutableState<String>,
    replyState: MutableState<AiAsk.Reply?>,
    noteState: MutableState<String?>,
    askingState: MutableState<Boolean>,
    onAnswer: (ExplainRequest, AiAsk.Command, AiAsk.Kind) -> Unit,
    keys: Keychain,
    explainedState: MutableState<AiAsk.Reply.Text?>,
) {
    // The selection and the latest explanation go in with the fixed instruction, so the length
    // check covers all three.
    val prompt = AiAsk.commandAsk(
        "Give a command that fixes or does what this text and your latest explanation " +
            "are about. If the cause is unclear, a typo or a wrong path, give a command that " +
            "checks rather than changes anything. Use sudo only when the error is about permissions.",
        req.selection,
        explanation.text,
    )
    // Nothing is sent when the combined text is over the limit.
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
    // Set before the launch, so the pane shows it is busy at once and not on the coroutine's first
    // run.
    setInserting(insertingState, true)
    setProblem(problemState, null)
    setNote(noteState, null)
    scope.launch {
        try {
            // Awaiting the context suspends until it is ready, so the command is typed only after
            // that. Cancelling the context throws here and skips the insert.
            insert(context.await(), command.command)
        } finally {
            // Cleared in finally, so the busy flag resets even if awaiting or inserting fails or
            // is cancelled.
            setInserting(insertingState, false)
        }
    }
}
