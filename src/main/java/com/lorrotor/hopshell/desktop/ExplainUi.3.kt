package com.lorrotor.hopshell.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * The explain/ask pane: explains the selected text or answers a typed question through the
 * reviewer. Suggested commands are handed to [insert], never run.
 */
@Composable
private fun ExplainPane(
    req: ExplainRequest,
    ai: AiPrefs,
    keys: Keychain,
    insert: (String, String) -> Unit,
    onClose: () -> Unit,
    onAnswer: (action: String, subject: String, answer: String) -> Unit = {_, _, _ -> },
) {
    val scope = rememberCoroutineScope()
    var kind by remember { mutableStateOf(AiAsk.Kind.EXPLAIN) }
    var job by remember { mutableStateOf<Job?>(null) }
    var asking by remember { mutableStateOf(false) }
    var reply by remember { mutableStateOf<AiAsk.Reply?>(null) }
    var explained by remember { mutableStateOf<AiAsk.Reply.Text?>(null) }
    var via by remember { mutableStateOf<AiMode?>(null) }
    var asked by remember { mutableStateOf<String?>(null) }
    var question by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    var inserting by remember { mutableStateOf(false) }
    var expanded by remember { mutableStateOf(false) }
    var last by remember { mutableStateOf<Triple<AiAsk.Kind, AiMode, String>?>(null) }

    /** Cancels any running ask, resets the pane and asks the reviewer off the UI thread. */
    fun send(k: AiAsk.Kind, mode: AiMode, prompt: String, about: String?) {
        // Cancel the previous ask first so its late reply cannot overwrite the one started here.
        job?.cancel()
        kind = k
        last = Triple(k, mode, prompt)
        asked = about
        reply = null
        problem = null
        note = null
        // While this is true the Ask button stays disabled; it is cleared only once a reply or an
        // error arrives.
        asking = true
        job = scope.launch {
            // A failing context counts as no working directory.
            val cwd = runInterruptible(Dispatchers.IO) { runCatching(req.context).getOrDefault(null to null) }.second
            // Any exception from the reviewer becomes an Error reply tagged with the chosen mode,
            // so the pane always leaves the asking state.
            val r = runInterruptible(Dispatchers.IO) {
                runCatching { Reviewer.ask(req.host, prompt, mode, ai, keys, k, cwd) }
                    .getOrElse { AiAsk.Reply.Error(it.message ?: "Ask failed", via = mode) }
            }
            // These writes run back on the scope's dispatcher after the IO work, not on the IO
            // thread.
            reply = r
            asking = false
            // Only text replies update the source mode, the kept explanation and the answer
            // callback; errors are only shown.
            if (r is AiAsk.Reply.Text) {
                via = r.via
                // Kept apart from reply so a later question does not replace the last explanation.
                if (k == AiAsk.Kind.EXPLAIN) explained = r
                onAnswer(
                    if (k == AiAsk.Kind.EXPLAIN) "Explain" else if (about == null && req.selection != null) "Fix" else "Ask",
                    about ?: req.selection ?: "",
                    r.text,
                )
            }
        }
    }

    // Keyed on req, so a new request or closing the pane cancels the running ask. The remembered
    // state is not keyed and carries over.
    DisposableEffect(req) { onDispose { job?.cancel() } }

    Row(Modifier.fillMaxSize()) {
        Box(Modifier.width(1.dp).fillMaxHeight().background(FrameD))
        Column(Modifier.weight(1f).fillMaxHeight().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Explain", color = BlueD, fontFamily = DejaVu, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Does nothing when no text is selected.
                plainController("✨", { req.selection?.let { send(AiAsk.Kind.EXPLAIN, ai.mode, it, null) } })
                plainController("✕", { onClose() })
            }
            scoreAndSuggestions(req); Spacer(Modifier.height(10.dp))
            Text(if (req.selection == null) "Select command text to explain it." else "Explaining: ${req.selection}", color = DimD, fontFamily = DejaVu, fontSize = 13.sp, maxLines = 2)
            Spacer(Modifier.height(14.dp)); Row(verticalAlignment = Alignment.CenterVertically) { Text("Mode", color = DimD, fontFamily = DejaVu, modifier = Modifier.weight(1f)); menuButton(
                label = ai.mode.tag(), width = 150.dp,
                items = listOf("LOCAL" to AiMode.LOCAL, "OUT · builtin" to AiMode.OUT_BUILTIN, "OUT · claudeCode" to AiMode.OUT_CC),
                onPick = { m-> val p=ai.copy(mode=m); Session.setAiPrefs(p) },
            ) }
            // Warns before anything leaves the machine. A blank builtin endpoint is named
            // generically.
            if (ai.mode != AiMode.LOCAL) { Text("Clicking ✨ sends this cleaned, redacted text to ${if(ai.mode==AiMode.OUT_BUILTIN) ai.out.endpoint.ifBlank{"the builtin endpoint"} else "Claude Code"}.", color =
                    Orange, fontFamily = DejaVu, fontSize = 11.sp) }
            Spacer(Modifier.height(12.dp)); Text("PROBLEM OR QUESTION", color = DimD, fontFamily = DejaVu)
            Row(modifier = Modifier.fillMaxWidth().height(Dim.controlH).padding(top = 4.dp).border(1.dp, FrameD), verticalAlignment = Alignment.CenterVertically) {
                // A raw field rather than TextField, so there is no focus ring.
                Box(Modifier.weight(1f).defaultMinSize(minHeight = 36.dp).padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
                    // Drawn under the field and only while it is empty, so it acts as a
                    // placeholder.
                    if (question.isEmpty()) Text("Paste an error, or ask a question.", color = DimD, fontFamily = DejaVu, fontSize = 14.sp, modifier = Modifier.fillMaxWidth())
                    BasicTextField(question, { question = it }, textStyle = TextStyle(color = InkD, fontFamily = DejaVu, fontSize = 14.sp), singleLine = true, cursorBrush = SolidColor(BrandD), modifier = Modifier.fillMaxWidth())
                }
                // The question is both prompt and subject, and the field is cleared at once.
                Button({ send(AiAsk.Kind.ASK, ai.mode, question, question); question = "" }, enabled = !asking && question.isNotBlank(),
                    colors=ButtonDefaults.buttonColors(Brand, InkD, disabledContainerColor=BtnD, disabledContentColor=DimD), contentPadding = PaddingValues(0.dp),
                    modifier = Modifier.defaultMinSize(minWidth=1.dp,minHeight=1.dp).size(width = Dim.controlH*1.74f, height = Dim.controlH).padding(horizontal=5.dp)) { Icon(painterResource("skins/terminal/svg/bolt.svg"), "Ask", Modifier.size(32.dp)) }
            }
            PickableCommand(req, ai, keys, insert, onClose)
            Column(Modifier.weight(1f)) {
                problem?.let { Spacer(Modifier.height(4.dp)); Text(it, color = AmberD, fontFamily = DejaVu) }
                reply?.let {r->
                    RenderedAskReply(kind = kind, asked = asked, reply = r, scroll = rememberScrollState(), onFollowUp = { kind=AiAsk.Kind.ASK; question=it }, onInsertCommand = insert)
                    note?.let { Spacer(Modifier.height(4.dp)); Text(it, color = AmberD, fontFamily = DejaVu) }
                }
            }
        }
    }
}

// ---- AI contextual-help dialog ----------------------------------------------------------------
// The explain pane in its own dialog window.

@Composable
fun ExplainDialog(
    req: ExplainRequest,
    ai: AiPrefs,
    keys: Keychain,
    insert: (String, String) -> Unit,
    onAnswer: (action: String, subject: String, answer: String) -> Unit = {_, _, _ -> },
    onClose: () -> Unit,
) {
    DialogWindow(onCloseRequest = onClose) {
        ExplainPane(req, ai, keys, insert, onClose, onAnswer)
    }
}
