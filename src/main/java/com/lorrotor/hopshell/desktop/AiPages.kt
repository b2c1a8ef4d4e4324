/*
 * Composables for the AI dialogs, the AI part of Settings and the Get Started page, all driven by
 * the shared AppState. AiDialogs watches three nullable states (reviewing, explaining, aiShown)
 * and shows one dialog for each that holds a value. Each dialog closes by setting its state back
 * to null. AiSection lists the providers with their key hints, which are read off the UI thread,
 * and sends every change through LocalActions, so edits here only change the prefs by way of those
 * handlers. GetStartedPage builds its checklist from GetStarted.checks and lists the setup steps
 * for the chosen system.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The review, the explain or ask, and the past answer the window has open. */
@Composable
fun AiDialogs(app: AppState) {
    // Read once here and passed down, so ReviewDialog and SummaryAnswer get the theme as a value.
    val theme = LocalAppTheme.current
    // key(req) gives each new request a fresh dialog, so state remembered for an earlier request
    // is not reused.
    app.reviewing.value?.let { req ->
        key(req) {
            // An answer is kept only when the request carries a tab; with a null tab nothing is
            // added to any tab's history.
            ReviewDialog(req, app.ai.value, app.keys, theme, { kind, title, answer -> req.tab?.let { app.keepAnswer(it, kind, title, answer) } }) {
                // Clearing the state is what removes the dialog on the next recomposition.
                app.reviewing.value = null
            }
        }
    }
    // The pair keeps the tab the request came from, so inserted text and kept answers go to that
    // tab even if the selection changes meanwhile.
    app.explaining.value?.let { (req, tab) ->
        key(req) {
            // Two callbacks: the first writes text into the tab or the given target, and the
            // second adds the answer to that tab's history.
            ExplainDialog(
                req, app.ai.value, app.keys, { text, target -> insertInto(app.tabs, app.page, app.selected, tab, text, target) },
                { kind, question, answer -> app.keepAnswer(tab, kind, question, answer) },
            ) { app.explaining.value = null }
        }
    }
    // Opened by setting aiShown. Both closing the window and the Close button clear it.
    app.aiShown.value?.let { e ->
        DialogWindow(onCloseRequest = { app.aiShown.value = null }, title = "${e.kind}: ${e.question}", state = rememberDialogState(size = DpSize(620.dp, 520.dp))) {
            Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceContainer).padding(18.dp)) {
                Text("${e.kind} · ${e.time}", color = Dim, fontSize = 12.sp)
                Text(e.question, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // weight(1f) gives the scrolling answer the height left over, so the button row
                // below stays on screen.
                Column(Modifier.weight(1f).padding(top = 8.dp).verticalScroll(rememberScrollState())) {
                    // Only the exact kind "What happened?" uses the summary layout; any other kind
                    // shows as plain selectable text.
                    if (e.kind == "What happened?") SummaryAnswer(e.answer, "", theme)
                    else SelectionContainer { Text(e.answer, color = Ink, fontSize = 13.sp) }
                }
                Row {
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { copyText(e.answer) }) { CopyLabel() }
                    TextButton(onClick = { app.aiShown.value = null }) { CloseLabel() }
                }
            }
        }
    }
}

/** Settings → AI: who answers, the token limit, and the API providers with their keys. */
@Composable
fun ColumnScope.AiSection(app: AppState) {
    val actions = LocalActions.current
    val ai = app.ai.value
    // Restarts whenever the provider list changes, which cancels the previous run. Each hint is
    // read on the IO dispatcher and written into keyHints by id.
    LaunchedEffect(ai.providers) {
        for (p in ai.providers) app.keyHints[p.id] = withContext(Dispatchers.IO) { app.keyHint(p) }
    }
    val focus = remember { FocusRequester() }
    // Runs once when the section enters composition. The flag is cleared before focusing, so a
    // later visit to Settings does not jump to AI again.
    LaunchedEffect(Unit) { if (app.settingsAtAi.value) { app.settingsAtAi.value = false; aiSectionFocusEffect(focus) } }
    // Focused, the section scrolls into view.
    Column(Modifier.focusRequester(focus).focusable()) {
        SectionTitle("AI")
        Choice("Who answers", AiMode.shown(), ai.mode, { it.label }) { actions.selectAi(it) }
        // The presets plus the saved value, deduplicated and sorted, so a saved value outside the
        // presets still shows as chosen. For example, 8000 gives 1024, 4096, 8000, 16000, and 4096
        // gives 1024, 4096, 16000.
        Choice("Longest answer, in tokens", (listOf(1024, 4096, 16_000) + ai.maxTokens).distinct().sorted(), ai.maxTokens, { "$it" }) {
            actions.saveAi(ai.copy(maxTokens = it))
        }
        Body("API key: the provider that answers, and its key, kept in the Keychain.")
        // key(p.id) keeps each row's typed key and problem with its own provider when rows are
        // added or removed.
        for (p in ai.providers) key(p.id) { Provider(app, ai, p) }
        AddProvider(ai)
    }
}

@Composable
private fun Provider(app: AppState, ai: AiPrefs, p: ApiProvider) {
    val actions = LocalActions.current
    // The typed key lives only in this row's state. It is never put into the prefs.
    var typed by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }
    // While the key is being written, Remove, Save key and Remove key are disabled.
    val busy = p.id in app.keyBusy
    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Selection is judged by Reviewer.active(ai), not by activeId as stored.
        RadioButton(selected = Reviewer.active(ai).id == p.id, onClick = { actions.saveAi(ai.copy(activeId = p.id)) })
        Text("${p.label} · ${p.host}", color = Ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(app.keyHints[p.id] ?: "", color = Dim, fontSize = 12.sp)
        // Only non-preset providers can be dropped entirely (true). Remove key below passes false
        // and acts on the key alone.
        if (!p.preset) TextButton(onClick = { actions.removeKey(p, true) }, enabled = !busy) { Text("Remove") }
    }
    // Presets choose from the fallback models. The choice replaces the model only in the provider
    // with this id.
    if (p.preset) Choice("Model", ApiProviders.fallbackModels(p), p.model, { it }) { m ->
        actions.saveAi(ai.copy(providers = ai.providers.map { if (it.id == p.id) it.copy(model = m) else it }))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            typed, { typed = it }, Modifier.weight(1f), singleLine = true,
            placeholder = { Text("${p.name} API key") }, visualTransformation = PasswordVisualTransformation(),
        )
        // The field is emptied right after setKey is called, not when it finishes. A failure then
        // shows through the callback that sets problem.
        TextButton(onClick = { problem = null; actions.setKey(p, typed) { problem = it }; typed = "" }, enabled = typed.isNotBlank() && !busy) { Text("Save key") }
        TextButton(onClick = { actions.removeKey(p, false) }, enabled = !busy) { Text("Remove key") }
    }
    // A failure reported by setKey shows under the row in the error color.
    problem?.let { Body(it, MaterialTheme.colorScheme.error) }
}

/** A custom OpenAI-compatible provider, typed or taken from the known ones. */
@Composable
private fun AddProvider(ai: AiPrefs) {
    val actions = LocalActions.current
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var model by remember { mutableStateOf("") }
    var note by remember { mutableStateOf<String?>(null) }
    // Nothing is shown as chosen. Picking a known provider fills every field, and its note
    // replaces any earlier one.
    Choice<ApiProviders.Known?>("Add a provider", ApiProviders.KNOWN, null, { it!!.name }) {
        name = it!!.name; url = it.baseUrl; model = it.model ?: ""; note = it.note
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(name, { name = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("Name") })
        Spacer(Modifier.width(6.dp))
        OutlinedTextField(url, { url = it }, Modifier.weight(2f), singleLine = true, placeholder = { Text("https://…/v1") })
        Spacer(Modifier.width(6.dp))
        OutlinedTextField(model, { model = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("Model") })
    }
    // The first problem found wins, in this order: name, URL, model, then the limit on custom
    // providers. With valid fields and MAX_CUSTOM custom providers already saved, the limit
    // message shows and Add stays disabled.
    val problem = ApiProviders.nameProblem(name) ?: ApiProviders.urlProblem(url)
        ?: "Enter a model name.".takeIf { !AiApi.validModel(model.trim()) }
        ?: "Remove a provider first: ${ApiProviders.MAX_CUSTOM} is the most.".takeIf { ai.providers.count { !it.preset } >= ApiProviders.MAX_CUSTOM }
    note?.let { Body(it) }
    // The message stays hidden until a name or URL is typed, so an empty form shows no error. Add
    // is still disabled while any problem exists.
    if (name.isNotEmpty() || url.isNotEmpty()) problem?.let { Body(it) }
    // The new provider gets a fresh id, the OpenAI format, the cleaned URL and the trimmed name
    // and model. It is appended to the list, and then the form is reset.
    Button(
        onClick = {
            val p = ApiProvider(ApiProviders.newId(), name.trim(), ApiFormat.OPENAI, ApiProviders.cleanUrl(url), model.trim())
            actions.saveAi(ai.copy(providers = ai.providers + p))
            name = ""; url = ""; model = ""; note = null
        },
        enabled = problem == null,
    ) { Text("Add provider") }
}

/** The Get Started checklist on this Mac, and the steps that make another machine a host. */
@Composable
fun ColumnScope.GetStartedPage(app: AppState) {
    // Null until loadGetStartedFound fills it, and null is passed on to aiReady as not yet known.
    val found = remember { mutableStateOf<Set<String>?>(null) }
    var key by remember { mutableStateOf(false) }
    val ai = app.ai.value
    LaunchedEffect(Unit) { loadGetStartedFound(found) }
    // Rechecked on each change of the AI prefs: whether the Keychain holds an entry for the active
    // provider's account.
    LaunchedEffect(ai) { key = withContext(Dispatchers.IO) { app.keys.read(Reviewer.keyAccount(Reviewer.active(ai))) != null } }
    // Mode, found tools, key presence and Pro status together decide the AI item.
    val ready = GetStarted.aiReady(ai.mode, found.value, key, ProNow.status.state.active)
    // Built from this Mac's host state and hook state, so the checklist never reflects SSH hosts.
    for (c in GetStarted.checks(app.states[LocalHost.id], app.hookStates[LocalHost.id], ready)) {
        val (label, how) = when (c.item) {
            GetStarted.Item.TMUX -> "tmux on this Mac" to "With Homebrew: brew install tmux. Binkline notices it within about 10 seconds."
            GetStarted.Item.WORKSPACE -> "A workspace" to "+ next to This Mac → New workspace…"
            GetStarted.Item.HOOK -> "The Claude hook" to "Settings → Claude hook, so Binkline knows when Claude waits for you."
            GetStarted.Item.AGENT -> "An agent in a workspace" to "+ next to This Mac → Start Claude, or start an agent in a workspace."
            GetStarted.Item.AI -> "AI answers" to "Settings → AI: claude or codex on this Mac, or an API key."
        }
        // Three states: true shows ✓, false shows ○, and null, still being checked, shows ….
        Text("${when (c.done) { true -> "✓"; false -> "○"; null -> "…" }}  $label", color = Ink, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
        // The how-to text shows for both unchecked and unknown items.
        if (c.done != true) Body(how)
    }
    SectionTitle("Another machine")
    // Local to this page and starting at Mac each time the page is composed.
    var system by remember { mutableStateOf(HelpContent.SetupSystem.MAC) }
    Choice("Its system", HelpContent.SetupSystem.entries, system, { it.label }) { system = it }
    // Steps are numbered from 1.
    HelpContent.setup(system).forEachIndexed { i, step ->
        Text("${i + 1}. ${step.title}", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 8.dp))
        Body(step.body)
        for ((label, command) in step.commands) {
            // A command with an empty label shows without a label line.
            if (label.isNotEmpty()) Body(label)
            CommandLine(command)
        }
        step.note?.let { Body(it) }
    }
}
