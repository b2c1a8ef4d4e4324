/*
 * Renders the agents section and the Claude hook settings section from AppState, reading hosts,
 * per-host states, the finished registry, recent answers and the clock, and sends every click
 * through LocalActions. AgentsView shows waiting agents first as WaitingCards, then every agent
 * grouped by Inbox.byAgent, then the finished and answered lists. The WaitingCards share one
 * preview slot in app.preview: hovering a card captures its pane off the UI thread and stores the
 * screen under that card's pane key, only the card with the same key shows it, and leaving the
 * card clears it. ClaudeHookSection starts a hook check when it appears and lists the hook state
 * of the local host and each connected host, with an install or update button.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** How long ago, shortly: "now", "5m", "2h". */
private fun ago(ms: Long): String = when {
    // Integer division truncates, and anything under a minute, including a negative span, reads
    // "now": 59_999 gives "now".
    ms < 60_000 -> "now"
    // For example, 125_000 ms gives 125_000 / 60_000 = 2, so "2m"; from one hour on, 7_300_000 ms
    // gives "2h".
    ms < 3_600_000 -> "${ms / 60_000}m"
    else -> "${ms / 3_600_000}h"
}

/**
 * The agents on every host: the waiting ones with their prompts first, then the others grouped by agent, the
 * finished ones and the answers given from here.
 */
@Composable
fun AgentsView(app: AppState) {
    val actions = LocalActions.current
    // Read once, so every age on this pass is measured from the same instant.
    val now = now()
    // Each host's state may be null, and waitingOn receives it as it is.
    val waiting = app.hosts.flatMap { waitingOn(it, app.states[it.id]) }
    // Every agent in every workspace of every host that has a state; a host with no state adds
    // nothing.
    val all = app.hosts.flatMap { h -> app.states[h.id]?.workspaces.orEmpty().flatMap { w -> w.agents.map { Waiting(h, w.session, it) } } }
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { SectionTitle("Agents") }
            MenuButton("⋯", listOf(MenuItem("Review clipboard", pro = true) { actions.reviewClipboard() }))
        }
        // This depends only on the running agents; the Finished and Answered lists below still
        // show.
        if (all.isEmpty()) Body("No agents are running.")
        for (w in waiting) WaitingCard(app, w, now)
        for ((label, rows) in Inbox.byAgent(all, app.hosts)) {
            Text(label, color = Dim, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
            for (r in rows) Row(Modifier.fillMaxWidth().clickable { actions.openAgent(r) }.padding(vertical = 2.dp)) {
                // trim drops the trailing space when the finish detail is empty.
                Text("${r.session.name} · ${r.host.title} ${AgentFinish.detail(r.agent.pane)}".trim(), color = Ink, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // The clock returns the time this pane and label was first seen, so the age is
                // that time subtracted from now.
                Text(ago(now - app.clock.since(r.paneKey, r.label, now)), color = Dim, fontSize = 11.sp)
            }
        }
        if (app.registry.finished.isNotEmpty()) Text("Finished", color = Dim, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
        // Iterates a copy of the finished collection, taken with toList.
        for (f in app.registry.finished.toList()) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A blank detail falls back to the name of the pane's session guard.
            Text(
                "${f.label} finished · ${f.detail.ifBlank { f.pane.target.guard.name }} · ${AgentFinish.ran(f.worked)} · ${ago(now - f.at)}",
                color = Ink, fontSize = 12.sp, modifier = Modifier.weight(1f).clickable { actions.openFinished(f) },
            )
            Text("✕", color = Dim, fontSize = 12.sp, modifier = Modifier.clickable { actions.dismissFinished(f) }.padding(4.dp))
        }
        if (app.recent.isNotEmpty()) Text("Answered", color = Dim, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
        for (r in app.recent) {
            Body("${r.time} ${if (r.allow) "Approved" else "Denied"} ${r.label} · ${r.where}" + (r.command?.let { ": $it" } ?: ""))
        }
    }
}

/** A waiting agent: where, its question and command, Open, and Approve and Deny when the prompt can be answered. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun WaitingCard(app: AppState, w: Waiting, now: Long) {
    val actions = LocalActions.current
    val prompt = w.agent.prompt
    val approvable = prompt?.approvable == true
    val scope = rememberCoroutineScope()
    // Restarts whenever the card's pane key changes, and hands PreviewClearEffect a setter for the
    // shared preview.
    DisposableEffect(w.paneKey) { PreviewClearEffect { app.preview.value = it } }
    // The same flag is given to rightClickOpens and to the ⋯ MenuButton, so a right click and the
    // button open one menu.
    val menu = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).border(1.dp, WaitingColor, RoundedCornerShape(6.dp)).padding(8.dp).rightClickOpens(menu)
            .onPointerEvent(PointerEventType.Enter) {
                // The capture runs on the IO dispatcher inside the card's coroutine scope, and the
                // result is written back afterwards.
                scope.launch {
                    val screen = withContext(Dispatchers.IO) {
                        // The result is null when the target has no capture command or the command
                        // exits non-zero; the preview is then cleared.
                        TmuxProtocol.agentCaptureCommand(w.agent.pane.target)?.let { w.host.exec(it) }?.takeIf { it.exit == 0 }?.stdout
                    }
                    app.preview.value = screen?.let { PanePreview(w.paneKey, it) }
                }
            }
            .onPointerEvent(PointerEventType.Exit) { app.preview.value = null },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${w.label} is waiting", color = WaitingColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Keyed by the waiting key and "waiting", so this age counts from when the wait began,
            // not from when the pane first showed up.
            Text(ago(now - app.clock.since(w.key, "waiting", now)), color = Dim, fontSize = 11.sp)
            // The fourth item exists only when the selected tab is on this host and its guard name
            // equals the session name; listOfNotNull drops it otherwise.
            MenuButton(
                "⋯",
                listOfNotNull(
                    MenuItem("Review", pro = true) { actions.reviewWaiting(w) },
                    MenuItem("What happened?", pro = true) { actions.whatHappenedWaiting(w) },
                    MenuItem("View changes", pro = true) { actions.viewChanges(w.host, w.session) },
                    app.selected.value?.takeIf { it.host == w.host && it.guard?.name == w.session.name }
                        ?.let { t -> MenuItem("What happened here?", pro = true) { actions.whatHappenedHere(t, w) } },
                ),
                menu,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(w.where, color = Dim, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Link("Open") { actions.openAgent(w) }
        }
        if (prompt != null) {
            Body(Agents.summary(w.agent.pane, prompt), Ink)
            if (prompt.command.isNotBlank()) Text(prompt.command, color = Ink, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
        // Shown only when the stored preview belongs to this pane: trailing blanks are trimmed and
        // the last 12 lines kept.
        app.preview.value?.takeIf { it.key == w.paneKey }?.let { p ->
            Text(p.screen.trimEnd().lines().takeLast(12).joinToString("\n"), color = Dim, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
        if (approvable) {
            // While an answer for this pane is in flight, both buttons are disabled, so a second
            // Approve or Deny cannot be sent.
            val busy = app.answering[w.paneKey] == true
            val compact = PaddingValues(horizontal = 10.dp)
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = { actions.answer(w, true) }, Modifier.height(30.dp), enabled = !busy, contentPadding = compact) {
                    Text("Approve", fontSize = 12.sp)
                    if (ProGate.locked()) { Spacer(Modifier.width(4.dp)); ProTag(solid = true) }
                }
                Spacer(Modifier.width(6.dp))
                OutlinedButton(onClick = { actions.answer(w, false) }, Modifier.height(30.dp), enabled = !busy, contentPadding = compact) {
                    Text("Deny", fontSize = 12.sp)
                }
            }
            // approvable is true only when prompt is non-null, so its deny note is always
            // available here.
            Text(prompt.denyNote, color = Dim, fontSize = 11.sp)
        }
        // Takes four inputs: the nudge switch, whether the hint was already seen, whether this
        // prompt is approvable, and whether Pro is in any state other than FREE.
        if (ProNudge.trialHint(ProNudge.on, app.prefs.value.trialHintSeen, approvable, ProNow.status.state != ProState.FREE)) {
            Text(ProNudge.HINT, color = Ink, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            Row {
                Link("Try Pro") { actions.showPage(Page.Pro) }
                Spacer(Modifier.width(12.dp))
                // Saves a copy of the prefs with trialHintSeen set, so the hint's condition
                // receives the seen flag as true from then on.
                Link("Not now") { app.savePrefs(app.prefs.value.copy(trialHintSeen = true)) }
            }
        }
    }
}

/** What the Claude hook is on a host, in words. */
private fun hookLabel(state: HookInstall.State?, busy: Boolean): String = if (busy) "Installing…" else when (state) {
    // A null state means the check has not reported yet; busy takes precedence over any state.
    null -> "Checking…"
    HookInstall.Installed -> "Installed"
    HookInstall.Missing -> "Not installed"
    HookInstall.Outdated -> "Needs an update"
    is HookInstall.Unreadable -> state.reason
}

/** Settings → Claude hook: its state on this machine and each connected SSH host, with Install or Update. */
@Composable
fun ClaudeHookSection(app: AppState) {
    val actions = LocalActions.current
    // Keyed on Unit, so the check runs once when the section enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { app.checkHooks() }
    SectionTitle("Claude hook")
    Body("It lets Binkline see when Claude waits for you and answer it: a script in ~/.local/bin and four hook entries in ~/.claude/settings.json. Restart running Claude sessions after installing or updating it.")
    for (h in app.hosts) {
        // The local host is always listed; any other host only when its state says connected, and
        // a missing state counts as not connected.
        if (h != LocalHost && app.states[h.id]?.connected != true) continue
        val state = app.hookStates[h.id]
        val busy = app.installingHooks[h.id] == true
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(h.title, color = Ink, fontSize = 13.sp, modifier = Modifier.width(140.dp))
            Text(hookLabel(state, busy), color = Dim, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // No button while installing, while the state is unknown, or once installed; Outdated
            // offers Update, and Missing or Unreadable offers Install.
            if (!busy && state != null && state != HookInstall.Installed) TextButton(onClick = { actions.installHook(h) }) {
                Text(if (state == HookInstall.Outdated) "Update Claude hook" else "Install Claude hook")
            }
        }
    }
}
