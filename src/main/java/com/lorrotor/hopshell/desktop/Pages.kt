/*
 * Shows the pages that take the terminal's place. PageHost picks the page for a Page value and
 * wraps it in PageFrame, which adds the title, a Close button and a scrolling body. Every page
 * closes by setting app.page to null, and other pages are opened through LocalActions.showPage.
 * Settings holds appearance changes in a local draft until Save writes them, while its other
 * toggles save at once. The help, guide and demo pages build their text from content objects and
 * the shared HelpUi lambdas.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A page in place of the terminal: its title, Close, and its content scrolling below. */
@Composable
fun PageFrame(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Padding goes on the outer column, so the title row and the scrolling body share the same
    // margins.
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = Ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onClose) { CloseLabel() }
        }
        // Only this inner column scrolls, with its scroll position remembered for the frame, so
        // the title and Close stay in view however long the content is.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), content = content)
    }
}

@Composable
fun PageHost(app: AppState, page: Page) {
    // Clearing app.page is the single way a page closes here; each branch below passes this lambda
    // as its Close action.
    val close = { app.page.value = null }
    when (page) {
        Page.Settings -> PageFrame("Settings", close) { SettingsPage(app) }
        Page.Help -> PageFrame("Help", close) { HelpPage() }
        Page.AiGuide -> PageFrame("AI Guide", close) { AiGuidePage(app) }
        Page.GetStarted -> PageFrame("Get Started", close) { GetStartedPage(app) }
        Page.Demo -> PageFrame("Demo", close) { DemoPage() }
        // Closing Welcome also saves welcomed = true first, the same as every button inside
        // WelcomePage does through its go helper.
        Page.Welcome -> PageFrame("Welcome to Binkline", { app.savePrefs(app.prefs.value.copy(welcomed = true)); close() }) { WelcomePage(app) }
        Page.About -> PageFrame("About Binkline", close) { AboutPage() }
        Page.Diagnostics -> PageFrame("Diagnostics", close) { DiagnosticsPage(app) }
        // licencesPage is already a ColumnScope lambda, so it is passed as the content itself
        // rather than called inside a new block.
        Page.Licences -> PageFrame("Licences", close, HelpUi.licencesPage)
        Page.Pro -> PageFrame("Binkline Pro", close) { ProPage() }
        Page.Pair -> PageFrame("Pair with a phone", close) { PairPage(app) }
        Page.AddHost -> PageFrame("Add host", close) { AddHostPage() }
        Page.Files -> PageFrame("Files", close) { FilesPage(app) }
        else -> PageFrame(page.name, close) { }
    }
}

/** A row of choices, the chosen one filled. */
@Composable
internal fun <T> Choice(label: String, options: List<T>, chosen: T, name: (T) -> String, pick: (T) -> Unit) {
    Text(label, color = Dim, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
    // FlowRow wraps the options onto more lines when they don't fit; spacedBy sets the 4 dp gap
    // between those lines, and each chip's end padding sets the gap beside it.
    FlowRow(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for (o in options) {
            // The chosen option is found with ==, so for data values every option equal to chosen
            // is drawn filled.
            val on = o == chosen
            Text(
                name(o), fontSize = 12.sp, color = if (on) MaterialTheme.colorScheme.onPrimary else Ink,
                modifier = Modifier.padding(end = 4.dp)
                    .background(if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainer)
                    .clickable { pick(o) }.padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }
}

@Composable
private fun Toggle(label: String, on: Boolean, set: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = on, onCheckedChange = set)
        Text(label, color = Ink, fontSize = 13.sp)
    }
}

/** The Settings page's edited prefs, handed on when it is left unsaved. */
data class PendingChange(val prefs: Prefs)

/**
 * Both functions read the prefs of the current PendingChange and need the state to hold one, since
 * !! throws on null.
 */
fun settingsPageLatest(s: State<PendingChange?>): Prefs = s.value!!.prefs

fun settingsPageSaved(s: State<PendingChange?>): Prefs = s.value!!.prefs

@Composable
private fun ColumnScope.SettingsPage(app: AppState) {
    val actions = LocalActions.current
    val saved = app.prefs.value
    // The draft is seeded from the saved prefs only when the page first composes; later changes to
    // app.prefs don't reset it, and Revert copies saved back by hand.
    var draft by remember { mutableStateOf(saved) }
    // rememberUpdatedState refreshes these holders on each recomposition, so whoever reads them
    // later sees the newest draft and saved prefs.
    val latest = rememberUpdatedState<PendingChange?>(PendingChange(draft))
    val savedState = rememberUpdatedState<PendingChange?>(PendingChange(app.prefs.value))
    // Keyed on Unit, the effect starts once for the page's whole stay in composition and is given
    // the State holders rather than their values.
    DisposableEffect(Unit) { UnsavedAppearanceEffect(actions, latest, savedState) }
    SectionTitle("Appearance")
    Choice("Theme", AppThemes.all, draft.theme, { it.id }) { draft = draft.copy(theme = it) }
    Choice("App font", AppFont.entries, draft.appFont, { it.label }) { draft = draft.copy(appFont = it) }
    Choice("Terminal font", TerminalFont.entries, draft.terminalFont, { it.label }) { draft = draft.copy(terminalFont = it) }
    Choice("Text size", Prefs.sizes.toList(), draft.size, { "$it" }) { draft = draft.copy(size = it) }
    Choice("Terminal colours", listOf(TerminalPresets.SAME) + TerminalPresets.all.map { it.id }, draft.terminalTheme, { if (it == TerminalPresets.SAME) "Same as app" else it }) {
        draft = draft.copy(terminalTheme = it)
    }
    // The cursor is stored as an index into the names list, so 0 shows Block, 1 Underline and 2
    // Bar.
    Choice("Cursor", listOf(0, 1, 2), draft.cursor, { listOf("Block", "Underline", "Bar")[it] }) { draft = draft.copy(cursor = it) }
    Toggle("Blink the cursor", draft.blink) { draft = draft.copy(blink = it) }
    Row(Modifier.padding(top = 8.dp)) {
        // Save is enabled only while the appearance part of the draft differs from the saved
        // prefs. withAppearance takes the draft's appearance onto saved, so fields outside
        // appearance keep their saved values.
        Button(onClick = { app.savePrefs(saved.withAppearance(draft)) }, enabled = draft.appearance() != saved.appearance()) { Text("Save") }
        Spacer(Modifier.width(8.dp))
        OutlinedButton(onClick = { draft = saved }) { Text("Revert") }
    }
    SectionTitle("Terminal")
    // These toggles skip the draft. Each click copies app.prefs.value as it is at click time, not
    // the saved value captured at composition.
    Toggle("Play a sound on the bell", saved.bellSound) { app.savePrefs(app.prefs.value.copy(bellSound = it)) }
    Toggle("Notify me of a bell in a tab I'm not looking at", saved.notifyBell) { app.savePrefs(app.prefs.value.copy(notifyBell = it)) }
    SettingsSections(app)
}

/** The Settings sections after Appearance and Terminal. */
@Composable
private fun ColumnScope.SettingsSections(app: AppState) {
    SavedAgentsSection(app)
    QuickCommandsSection(app)
    WorkspacesSection(app)
    AiSection(app)
    ClaudeHookSection(app)
}

@Composable
private fun ColumnScope.AddHostPage() {
    val actions = LocalActions.current
    var name by remember { mutableStateOf("") }
    var destination by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("") }
    var refused by remember { mutableStateOf(false) }
    Body("A host you reach with ssh: a name of your own, then user@address or a name from ~/.ssh/config.")
    OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
    OutlinedTextField(destination, { destination = it }, label = { Text("user@address or ssh config name") }, singleLine = true)
    OutlinedTextField(port, { port = it }, label = { Text("Port (blank for ssh's)") }, singleLine = true)
    if (refused) Body("Check the name, the address and the port; each host needs a name of its own.", hex(LocalAppTheme.current.err))
    Row(Modifier.padding(top = 8.dp)) {
        // refused is the negation of add's result, so a failed add shows the message and a later
        // success hides it. The fields are not cleared either way.
        Button(onClick = { refused = !actions.add(name, destination, port) }) { Text("Add") }
        Spacer(Modifier.width(8.dp))
        TextButton(onClick = { actions.showPage(Page.GetStarted) }) { Text("Set up another machine") }
    }
}

@Composable
private fun ColumnScope.HelpPage() {
    var query by remember { mutableStateOf("") }
    OutlinedTextField(query, { query = it }, placeholder = HelpUi.searchHelp, singleLine = true, modifier = Modifier.fillMaxWidth())
    // The search runs again on every recomposition, so the groups follow each keystroke. An empty
    // result echoes the query trimmed.
    val groups = HelpContent.search(query)
    if (groups.isEmpty()) Body("Nothing matches \"${query.trim()}\".")
    for (g in groups) {
        SectionTitle(g.title)
        for (f in g.faqs) {
            Text(f.q, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 8.dp))
            // Each part is either a command, shown with its own Copy button, or plain body text.
            for (p in f.parts) if (p.command) CommandLine(p.text) else Body(p.text)
        }
    }
}

/** A command to type, in monospace, with Copy. */
@Composable
fun CommandLine(command: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp).background(MaterialTheme.colorScheme.surfaceContainer).padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the command all width left over, which keeps Copy at the right edge.
        // SelectionContainer lets the user select the text by hand.
        SelectionContainer(Modifier.weight(1f)) { Text(command, color = Ink, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
        TextButton(onClick = { copyText(command) }) { CopyLabel() }
    }
}

@Composable
private fun ColumnScope.AiGuidePage(app: AppState) {
    val actions = LocalActions.current
    for (part in AiGuideContent.parts) {
        SectionTitle(part.title)
        Body(part.body)
        for (point in part.points) {
            // A null split draws the point as one bullet. Otherwise the point is drawn as its
            // first part, then the Pro tag, then its second part.
            val split = AiGuideContent.proSplit(point)
            if (split == null) Body("• $point")
            else Row(verticalAlignment = Alignment.CenterVertically) {
                Body("• ${split.first} ")
                HelpUi.proTag(point)
                Body(split.second)
            }
        }
    }
    Row(Modifier.padding(top = 12.dp)) {
        // settingsAtAi is set before Settings opens, so the flag is already in place when that
        // page composes.
        OutlinedButton(onClick = { app.settingsAtAi.value = true; actions.showPage(Page.Settings) }, content = HelpUi.aiSettings)
        Spacer(Modifier.width(8.dp))
        Button(onClick = { actions.showPage(Page.Pro) }, content = HelpUi.binklinePro)
    }
}

@Composable
private fun ColumnScope.DemoPage() {
    val actions = LocalActions.current
    // The step index lives only while this page stays in composition. Back is disabled at 0 and
    // Next shows only below lastIndex, which keeps the index inside steps.
    var i by remember { mutableStateOf(0) }
    val step = DemoContent.steps[i]
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("${i + 1} of ${DemoContent.steps.size} · ${step.title}", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        if (step.pro) { Spacer(Modifier.width(6.dp)); ProTag() }
    }
    Body(step.body)
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp).background(hex(LocalAppTheme.current.bg)).border(1.dp, MaterialTheme.colorScheme.outline).padding(10.dp)) {
        for (line in DemoContent.terminal) Text(line, color = Ink, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
    Column(Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outline).padding(10.dp)) {
        // The sample panel is picked by step index: for example i = 4 shows nowCard. Indexes not
        // listed show the step title. The sample buttons do nothing on click.
        when (i) {
            2 -> Row { Button(onClick = {}, content = HelpUi.approve); Spacer(Modifier.width(8.dp)); OutlinedButton(onClick = {}, content = HelpUi.deny) }
            3 -> HelpUi.finishedCard(this)
            4 -> HelpUi.nowCard(this)
            6 -> HelpUi.reviewCard(this)
            7 -> HelpUi.explainCard(this)
            8 -> Row { Text("git log --oneline -5", color = Ink, fontFamily = FontFamily.Monospace); Spacer(Modifier.width(8.dp)); Button(onClick = {}, content = HelpUi.insert) }
            else -> Body(step.title)
        }
    }
    Row(Modifier.padding(top = 12.dp)) {
        OutlinedButton(onClick = { i-- }, enabled = i > 0) { Text("Back") }
        Spacer(Modifier.width(8.dp))
        if (i < DemoContent.steps.lastIndex) Button(onClick = { i++ }) { Text("Next") }
        else Button(onClick = { actions.showPage(Page.GetStarted) }) { Text("Get Started") }
        // The Pro link appears only on a Pro step, and only when ProNudge.demoProPage allows it
        // for the nudge setting and the current Pro status.
        if (step.pro && ProNudge.demoProPage(ProNudge.on, ProNow.status.state.active)) {
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = { actions.showPage(Page.Pro) }, content = HelpUi.binklinePro)
        }
    }
}

@Composable
private fun ColumnScope.WelcomePage(app: AppState) {
    val actions = LocalActions.current
    // Every Welcome button marks the app welcomed before leaving. A null page only closes Welcome,
    // and any other page opens in its place.
    fun go(p: Page?) {
        app.savePrefs(app.prefs.value.copy(welcomed = true))
        if (p == null) app.page.value = null else actions.showPage(p)
    }
    Body("Binkline shows your tmux workspaces, on this Mac and on your SSH hosts, and the coding agents working in them.", Ink)
    Body("Open a workspace from the left; the agents that wait for you show in the Agents panel.")
    Row(Modifier.padding(top = 12.dp)) {
        Button(onClick = { go(Page.GetStarted) }) { Text("Get Started") }
        Spacer(Modifier.width(8.dp))
        OutlinedButton(onClick = { go(Page.Demo) }) { Text("Take the tour") }
        Spacer(Modifier.width(8.dp))
        TextButton(onClick = { go(null) }) { CloseLabel() }
    }
}

@Composable
private fun ColumnScope.AboutPage() {
    val actions = LocalActions.current
    Body("Binkline ${AppInfo.version}", Ink)
    Link("Send feedback") { AppInfo.open(AppInfo.feedbackUri()) }
    Link("Privacy") { AppInfo.open(AppInfo.PRIVACY) }
    Link("Terms") { AppInfo.open(AppInfo.TERMS) }
    Link("Support") { AppInfo.open(AppInfo.SUPPORT_PAGE) }
    Link("Check for updates") { AppInfo.open(AppInfo.DOWNLOAD) }
    Link("Licences") { actions.showPage(Page.Licences) }
}

/** The Diagnostics report of this app as it is now. */
fun diagnostics(app: AppState, tmuxVersion: String?): String = Diagnostics.report(
    Diagnostics.Input(
        AppInfo.version, System.getProperty("os.version") ?: "", System.getProperty("os.arch") ?: "",
        System.getProperty("java.version") ?: "", LocalHost.tmuxPath, tmuxVersion, app.ai.value.mode.label,
        app.hosts.map { h ->
            val st = app.states[h.id]
            // A host with no state yet reports not connected, no tmux, not scanned, no note and 0
            // workspaces. waitingOn is still given that possibly null state.
            Diagnostics.HostRow(
                h == LocalHost, st?.connected ?: false, st?.tmux ?: false, st?.scanned ?: false, st?.note,
                st?.workspaces?.size ?: 0, waitingOn(h, st).size, app.hookStates[h.id],
            )
        },
        app.tabs.size, app.registry.finished.size, System.getProperty("user.home") ?: "",
    ),
)

@Composable
private fun ColumnScope.DiagnosticsPage(app: AppState) {
    // The tmux version starts as null and is filled by an effect launched once. The report is
    // rebuilt on each recomposition, so the version appears once it is set.
    val version = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { loadTmuxVersion(version) }
    val report = diagnostics(app, version.value)
    SelectionContainer { Text(report, color = Ink, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
    Row(Modifier.padding(top = 12.dp)) {
        Button(onClick = { copyText(report) }) { CopyLabel() }
        Spacer(Modifier.width(8.dp))
        // The email uses the report as built at the last composition, the same text the Copy
        // button copies.
        OutlinedButton(onClick = { AppInfo.open(Diagnostics.mailUri(report)) }) { Text("Email support") }
    }
}
