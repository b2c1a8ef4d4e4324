/*
 * Builds an AI review or "what happened?" prompt from a request's text, sends it off the UI thread
 * through runReview and renders the reply as a structured review or catch-up. ReviewDialog owns
 * four pieces of state: asking, reply, question and problem. Its local send function and every
 * button read and write them. The first send uses the configured mode. Follow-ups reuse the route
 * that gave the last reply and send the last answer as context. Retry buttons resend the opening
 * prompt on each other route. Every text answer is also passed to onAnswer.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends a review or a "what happened?" catch-up of [req] to an AI reviewer
 * and shows the answer, with follow-up questions and retries on other routes.
 */
@Composable
internal fun ReviewDialog(
    req: ReviewRequest,
    ai: AiPrefs,
    keys: Keychain,
    theme: AppTheme,
    onAnswer: (depth: String, title: String, answer: String) -> Unit = { _, _, _ -> },
    onClose: () -> Unit,
) {
    // The window title is the request's title behind a kind-specific prefix, and the window opens
    // at 680 by 640 dp.
    DialogWindow(
        onCloseRequest = onClose,
        title = (if (req.kind == AiAsk.Kind.SUMMARY) "What happened?: " else "Review with AI: ") + req.title,
        state = rememberDialogState(size = DpSize(680.dp, 640.dp)),
    ) {
        // This flag picks the prompt builders, labels, follow-up wording and answer renderer for
        // the whole dialog.
        val summary = req.kind == AiAsk.Kind.SUMMARY
        // A lambda is remembered rather than a string, so the opening prompt is only built when a
        // send or retry button is clicked. Retries always rebuild it from req.text, never from a
        // follow-up.
        val start = remember(summary, req) {
            { if (summary) AiAsk.summaryPrompt(req.text) else AiAsk.reviewPrompt(req.text) }
        }
        val scope = rememberCoroutineScope()
        val ink = MaterialTheme.colorScheme.onSurface
        val dim = MaterialTheme.colorScheme.onSurfaceVariant
        // When asking is true, the spinner shows and every input that checks it is disabled. A
        // null reply means nothing has been sent yet, and problem holds a one-line error shown
        // under the answer.
        var asking by remember { mutableStateOf(false) }
        var reply by remember { mutableStateOf<AiAsk.Reply?>(null) }
        var question by remember { mutableStateOf("") }
        var problem by remember { mutableStateOf<String?>(null) }

        // Asks the reviewer on [mode]; a text answer is passed on under [about], or the request's title.
        fun send(mode: AiMode, prompt: String, about: String? = null) {
            // Both flags are set before launching, so the buttons disable at once and an old error
            // disappears while the new request runs.
            asking = true
            problem = null
            scope.launch {
                // runReview runs on Dispatchers.IO so the composition stays responsive, and the
                // result is assigned back inside the dialog's own coroutine scope.
                val r = withContext(Dispatchers.IO) { runReview(req, prompt, mode, ai, keys) }
                // Each reply replaces the last one whole. A follow-up answer therefore becomes the
                // answer that the next follow-up sends as context.
                reply = r
                asking = false
                // Only text replies are reported, and errors are not. The depth is "What
                // happened?" or "Review", and the title is the follow-up question when there is
                // one.
                if (r is AiAsk.Reply.Text) {
                    onAnswer(if (summary) "What happened?" else "Review", about ?: req.title, r.text)
                }
            }
        }

        Column(
            Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceContainer).padding(18.dp),
        ) {
            // weight(1f) gives the scrolling area whatever height is left. This keeps the divider,
            // the follow-up row and the button row fixed at the bottom.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                val lines = req.text.lines()
                Text(
                    (if (summary) "What happened? · " else "Review · ") +
                        "${lines.size} lines · ${req.text.length} chars" +
                        if (req.cut) " (cut at 16,000 characters)" else "",
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                req.note?.let {
                    Text(it, color = dim, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
                }
                Text(
                    if (lines.size <= 6) req.text
                    else (lines.take(3) + "…" + lines.takeLast(3)).joinToString("\n"),
                    color = ink,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    maxLines = 7,
                    modifier = Modifier.padding(top = 8.dp).fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(MaterialTheme.colorScheme.surface).padding(8.dp),
                )

                Spacer(Modifier.height(12.dp))
                // Matching on a local copy of reply lets each branch smart-cast r.
                when (val r = reply) {
                    // With no reply, a spinner shows while asking. Otherwise the route preview
                    // names the effective mode, and AUTO is named as the HOST route with a note
                    // about falling back to the API key.
                    null -> if (asking) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text(if (summary) "Catching up…" else "Reviewing…", color = dim, fontSize = 13.sp)
                        }
                    } else {
                        // Honest preview: name the route you would send it to.
                        Text(
                            "Nothing has been sent yet. It goes to: " +
                                Reviewer.via(AiMode.effective(ai.mode).let { if (it != AiMode.AUTO) it else AiMode.HOST }, req.host, ai) +
                                (if (AiMode.effective(ai.mode) == AiMode.AUTO)
                                    " (Auto: the API key only if claude isn't installed there)"
                                else "") + ".",
                            color = dim,
                            fontSize = 12.sp,
                        )
                    }
                    is AiAsk.Reply.Error -> Text(r.message, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    is AiAsk.Reply.Text -> if (summary) {
                        // The via label comes from the route that actually answered, r.via, which
                        // can differ from the configured mode.
                        SummaryAnswer(r.text, via = Reviewer.via(r.via, req.host, ai), theme = theme)
                    } else {
                        ReviewAnswer(r.text, via = Reviewer.via(r.via, req.host, ai), theme = theme)
                    }
                }
                // The error set by a rejected follow-up or a failed report send shows here, below
                // the answer.
                problem?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            // answer is non-null only for a text reply. That gates the follow-up row, Copy and
            // Report, so an error reply offers only the retry buttons.
            val answer = (reply as? AiAsk.Reply.Text)?.text
            if (answer != null) Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = question,
                    onValueChange = { question = it },
                    placeholder = {
                        Text(if (summary) "Ask more about this session" else "Ask more about this review")
                    },
                    enabled = !asking,
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // The follow-up builders return null when the question plus context is too long.
                // The question is then kept and a hint is shown, so the user can shorten it.
                Button(
                    onClick = {
                        val p = if (summary) AiAsk.summaryFollowUp(req.text, answer, question.trim())
                        else AiAsk.reviewFollowUp(req.text, answer, question.trim())
                        if (p == null) {
                            problem = if (summary)
                                "This follow-up is too long to send with the catch-up. Ask a shorter question, or Copy."
                            else "Ask a shorter question (up to 2000 characters)."
                        } else {
                            // The follow-up goes to the route of the last reply and falls back to
                            // ai.mode. The trimmed question becomes the onAnswer title, and the
                            // field is cleared only after it has been sent.
                            send(reply?.via ?: ai.mode, p, question.trim())
                            question = ""
                        }
                    },
                    enabled = !asking && question.isNotBlank(),
                ) { askLabel(Modifier.padding(end = 6.dp)) }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Retry buttons appear only after a reply and only when no request is running.
                // They list HOST, CODEX and API, and BINKLINE when ProNudge.on and the pro status
                // is active. The route that produced the current reply is left out. Each one
                // resends the opening prompt, not the last follow-up.
                if (reply != null && !asking) {
                    (listOf(AiMode.HOST, AiMode.CODEX, AiMode.API) +
                        listOfNotNull(if (ProNudge.on && ProNow.status.state.active) AiMode.BINKLINE else null))
                        .filter { it != reply?.via }.forEach { m ->
                            TextButton(onClick = { send(m, start()) }) {
                                Text(
                                    "Try " + when (m) {
                                        // The API button is named after the active reviewer from
                                        // Reviewer.active(ai), BINKLINE keeps its label as it is,
                                        // and the other labels are lowercased.
                                        AiMode.API -> Reviewer.active(ai).name
                                        AiMode.BINKLINE -> m.label
                                        else -> m.label.lowercase()
                                    },
                                    fontSize = 12.sp,
                                )
                            }
                        }
                }
                // The weighted spacer pushes Copy, Report, Send and Close to the right edge.
                Spacer(Modifier.weight(1f))
                if (answer != null) {
                    TextButton(onClick = { copyText(answer) }) { Text(if (summary) "Copy" else "Copy review") }
                }
                if (answer != null) {
                    // AppInfo.report returns false when it could not send. In that case the user
                    // is told that the report was copied instead.
                    TextButton(onClick = {
                        val sent = AppInfo.report(answer)
                        if (!sent) problem = "Report copied. Send it to support@vendor.example."
                    }) { reportLabel(Modifier.padding(end = 6.dp)) }
                }
                // The first Send or Review uses ai.mode as configured, which can be AUTO, while
                // the retry buttons always name a concrete route.
                if (reply == null) {
                    Button(
                        onClick = { send(ai.mode, start()) },
                        enabled = !asking,
                    ) { Text(if (summary) "Send" else "Review") }
                }
                Spacer(Modifier.width(8.dp))
                // The label changes once a reply exists, but both labels call the same onClose.
                TextButton(onClick = onClose) { Text(if (reply == null) "Cancel" else "Close") }
            }
        }
    }
}

/**
 * Shows a parsed review: the verdict, the number of findings and each
 * finding; an answer that does not parse is shown as it is.
 */
@Composable
private fun ReviewAnswer(text: String, via: String, theme: AppTheme) {
    val ink = MaterialTheme.colorScheme.onSurface
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    // parseReview returns null when the answer is not in the expected format, and the raw text is
    // then shown so that it can be selected.
    val rv = AiAsk.parseReview(text)
    if (rv == null) {
        // Not in the expected format: show it raw.
        SelectionContainer {
            Text(text, color = ink, fontSize = 13.sp)
        }
    } else {
        // The verdict badge.
        val (label, color) = when (rv.verdict) {
            // The badge colours follow the theme: accent for OK, warn for CONCERNS and err for
            // STOP. The same colour draws the text and the border.
            AiAsk.Verdict.OK -> "OK" to hex(theme.accent)
            AiAsk.Verdict.CONCERNS -> "CONCERNS" to hex(theme.warn)
            AiAsk.Verdict.STOP -> "STOP" to hex(theme.err)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                color = color,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, color, RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 3.dp),
            )
            Spacer(Modifier.width(8.dp))
            // With zero findings this reads "No findings", with 1 it reads "1 finding" and with 3
            // it reads "3 findings".
            Text(
                if (rv.findings.isEmpty()) "No findings"
                else "${rv.findings.size} finding${if (rv.findings.size == 1) "" else "s"}",
                color = dim,
                fontSize = 12.sp,
            )
        }
        rv.findings.forEach { f ->
            val sev = when (f.severity) {
                // HIGH and MEDIUM share the err and warn colours with the verdict badge, and LOW
                // falls back to the dimmed text colour.
                AiAsk.Severity.HIGH -> hex(theme.err)
                AiAsk.Severity.MEDIUM -> hex(theme.warn)
                AiAsk.Severity.LOW -> dim
            }
            // Each finding card gets its own SelectionContainer, so its title, reason and fix can
            // be selected and copied.
            SelectionContainer {
                Column(
                    Modifier.padding(top = 8.dp).fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                        .padding(10.dp),
                ) {
                    Row {
                        Text(
                            f.severity.name,
                            color = sev,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(f.title, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Text(f.why, color = ink, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    Text("Fix: ${f.fix}", color = dim, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
                }
            }
        }
    }
    // An empty via string means no footer is shown.
    if (via.isNotEmpty()) {
        Text("via $via", color = dim, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
    }
}

/**
 * Shows a parsed catch-up: NOW, tinted by the state it names, the bullets
 * and NEXT; an answer that does not parse is shown as it is.
 */
@Composable
internal fun SummaryAnswer(text: String, via: String, theme: AppTheme) {
    val ink = MaterialTheme.colorScheme.onSurface
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    // A null result from parseSummary falls back to the raw text, the same way ReviewAnswer does.
    val s = AiAsk.parseSummary(text)
    if (s == null) {
        SelectionContainer {
            Text(text, color = ink, fontSize = 13.sp)
        }
    } else {
        SelectionContainer {
            Column {
                // The first whole-word state in NOW is found, ignoring case, and lowercased.
                // "Tests FAILED after build" yields "failed". "unfinished" gives no match, because
                // the \b before "finished" needs a non-word character.
                val word = Regex(
                    "\\b(working|waiting|finished|failed|idle)\\b",
                    RegexOption.IGNORE_CASE,
                ).find(s.now)?.value?.lowercase()
                // Working, idle and text with no match all use the dimmed colour. This tint
                // colours both the NOW text and its border.
                val tint = when (word) {
                    "failed" -> hex(theme.err)
                    "finished" -> hex(theme.accent)
                    "waiting" -> hex(theme.warn)
                    else -> dim
                }
                Text(
                    "NOW: ${s.now}",
                    color = tint,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .border(1.dp, tint, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
                // Each bullet is written as plain text with a dash prefix, in the order
                // parseSummary returned them.
                s.bullets.forEach { b ->
                    Text("- $b", color = ink, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                }
                Text(
                    "NEXT: ${s.next}",
                    color = ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
    // The footer follows the same rule as in ReviewAnswer, so no footer is shown when the route
    // has no label.
    if (via.isNotEmpty()) {
        Text("via $via", color = dim, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
    }
}
