package com.lorrotor.hopshell.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ExplainDialog(
    req: ExplainRequest,
    ai: AiPrefs,
    keys: Keychain,
    insert: ((String, TmuxProtocol.TmuxPaneTarget) -> String)?,
    // By default every answered exchange is recorded in the journal.
    onAnswer: ((String, String, String) -> Unit)? = remember {
        { prompt: String, denial: String, response: String ->
            realJournal()
                .writeClassified(
                    kind = "terminal",
                    code = prompt,
                    denial = denial,
                    response = response,
                )
            // Makes the lambda return Unit whatever writeClassified returns.
            Unit
        }
    },
    onClose: () -> Unit,
) {
    DialogWindow(
        onCloseRequest = onClose,
        state = rememberDialogState(
            size = DpSize(620.dp, 580.dp),
        ),
        title = if (req.selection != null) "Explain with AI" else "Ask AI for a command",
    ) {
        var defaultsDraft by remember { mutableStateOf(ai) }
        var draft by remember { mutableStateOf(ai.preferredCli) }
        var status by remember { mutableStateOf("Ready") }
        var restored by remember { mutableStateOf<String?>(null) }
        var last by remember { mutableStateOf<String?>(null) }
        var active by remember { mutableStateOf(false) }
        // Keyed on req, so opening the dialog for another request reloads the remote defaults.
        LaunchedEffect(req) {
            // Cleared first so a new request never shows the previous request's Forget state while
            // loading or when no host is set.
            restored = null
            // Without a stored session the effect stops here and the defaults stay as passed in
            // through ai.
            val session = keys.getOrNull(InboxLoop.DESK_SESSION_KEY)
                ?: run {
                    status = "Add SSH host first"
                    return@LaunchedEffect
                }
            status = "Loading remote AI CLI config..."
            val loaded = withContext(Dispatchers.IO) {
                providerLauncher.loadDefaults(session)
            }
            defaultsDraft = loaded.getProviderDefaults()
            val cli = aiCliInfo()
            draft = aiResolveCli(cli, loaded)
            // Resolving with an empty choice yields only what is already saved; a blank result
            // becomes null, which keeps the Forget control hidden.
            restored = aiResolveCli("", loaded).takeIf { it.isNotBlank() }
            status = "Ready. Prompt once; uses your remote Codex/Claude CLI auth"
        }
        // Runs on first composition and again whenever the CLI choice changes, so defaultsDraft
        // always holds the saved defaults for the currently selected CLI.
        LaunchedEffect(draft) { defaultsDraft = aiSaveDefaultsForCli(draft, defaultsDraft) }
        val scope = rememberCoroutineScope()
        // Built from the ai passed in, not from the draft, so it does not change when the user
        // clicks a CLI button.
        val modelLine = when (val ready = ai as? AiPrefs.Ready) {
            null -> "Model: checking Codex/Claude CLIs..."
            else -> {
                val backend = ready.backend
                if (backend === AiBackend.None) "Model: checking remote CLI..." else "Model: paste token-free via ${if (backend === AiBackend.Claude) "Claude CLI" else "Codex CLI"}"
            }
        }
        fun ask() {
            scope.launch {
                active = true
                last = "Asking remote ${if (draft == "codex") "Codex" else "Claude"} CLI…"
                val result = withContext(Dispatchers.IO) {
                    // Defaults are re-derived from the draft at ask time, so the request does not
                    // depend on the effect above having already applied the latest choice.
                    val reviewedDefaults = aiSaveDefaultsForCli(draft, defaultsDraft)
                    val reviewed = aiResolveCli(draft, reviewedDefaults)
                    if (reviewed.isBlank()) throw IllegalStateException("Pick Codex or Claude first")
                    val session = keys.getOrNull(InboxLoop.DESK_SESSION_KEY)
                        ?: throw IllegalStateException("Not ready")
                    providerLauncher.ask(
                        session = session,
                        ai = AiPrefs.Ready(
                            backend = reviewed.toAiBackend(),
                            model = providerLauncher.withProviderDefaults(reviewedDefaults, reviewed),
                            lastProbe = "",
                        ),
                        userMessage = req.selection ?: req.task,
                    )
                }
                // The answer is shown and the buttons re-enabled before the journal call, so a
                // missing or failing sink does not leave the dialog busy.
                last = result.text
                active = false
                (onAnswer
                    ?: error("Missing audit sink"))(
                    req.selection ?: req.task,
                    if (req.selection != null) "Selection" else "Task",
                    result.text,
                )
            }
        }
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Text(
                if (req.selection != null) "Selection" else "Task",
                fontWeight = FontWeight.Bold
            )
            // Only the header is truncated; the full text is still sent and journaled.
            Text(
                req.selection ?: req.task,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(10.dp))
            Text(modelLine, fontWeight = FontWeight.Bold)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Button(
                    { draft = "codex" },
                    enabled = !active,
                ) { Text("Codex CLI") }
                Spacer(Modifier.width(8.dp))
                Button(
                    { draft = "claude" },
                    enabled = !active,
                ) { Text("Claude CLI") }
                Spacer(Modifier.width(8.dp))
                Text(status, fontSize = 12.sp)
            }
            // A null result means no manual login step is needed.
            when (val manual = aiManualCommand(draft, defaultsDraft, (ai as? AiPrefs.Ready)?.backend)) {
                null -> Text(
                    "Auto: ChatGPT/OpenAI uses Codex CLI; Claude uses Claude CLI. The remote host runs the login prompt if needed.",
                    fontSize = 12.sp
                )
                else -> Text(
                    "Manual login: run on remote host: $manual (then reopen this prompt)",
                    fontSize = 12.sp
                )
            }
            if (restored == null) {
                Text("First ask uses your desktop Codex/Claude login; later asks reuse the provider session.", fontSize = 12.sp)
            } else {
                Text("Remembered $restored resumes replies until Forget.", fontSize = 12.sp)
                TextButton(
                    {
                        // Clears saved defaults only for the currently selected CLI.
                        defaultsDraft = aiClearDefaultsForCli(draft, defaultsDraft)
                        status = "Forgot saved session"
                    },
                    enabled = !active,
                ) { Text("Forget saved session") }
            }
            Spacer(Modifier.height(10.dp))
            // weight(1f) gives the answer area the remaining height below the controls.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // The first matching branch wins. last is set in ask() before the request starts,
                // so it normally covers the in-progress text too. Once last is set, the ask button
                // is not shown again while this dialog stays open.
                val text = when {
                    ai is AiPrefs.None -> FALLBACK_EXPLANATION
                    keys.getOrNull(InboxLoop.DESK_SESSION_KEY) == null -> NEEDS_HOST_EXPLANATION
                    draft != "codex" && draft != "claude" -> "Config note: ChatGPT/OpenAI maps to the Codex CLI on the remote host. Claude maps to the Claude CLI. Choose one and resend."
                    ai !is AiPrefs.Ready -> "Preparing your remote Codex/Claude CLI…"
                    // last is a delegated property, so it cannot be smart-cast and needs the
                    // explicit non-null assertion.
                    last != null -> last!!
                    active -> "Asking your paired AI CLI…"
                    else -> null
                }
                if (text == null) {
                    FilledTonalButton(
                        onClick = { ask() },
                        enabled = true,
                    ) { Text("Ask AI and audit") }
                } else SelectionContainer {
                    Text(text, fontSize = 13.sp)
                }
            }
        }
    }
}
