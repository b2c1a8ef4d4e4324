/*
 * Compose screens for the Files page and the right-hand panel, reading AppState and sending clicks
 * through LocalActions. FilesPage shows the host chosen in FilesController with its path bar,
 * Transfer row and entries, and PanelFiles reuses Transfer for the selected tab's SSH host.
 * RightPanel polls follow and load for the selected tab and panel view every POLL_MS and draws one
 * sub-view from the loaded PanelData. NotesEditor writes a draft into Notes.drafts before each
 * save, so a failed save stays there for Notes.saveDrafts.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.delay

/** The Files page: one SSH host's folder over SFTP, with downloads, uploads and Review. */
@Composable
fun ColumnScope.FilesPage(app: AppState) {
    val actions = LocalActions.current
    // Without a chosen host the page shows only a hint and stops.
    val host = app.files.host ?: return Body("Choose Files… on an SSH host in the sidebar.")
    // Reads a default view without creating one when the host has none yet.
    val v = app.files.fileViews[host.id] ?: FilesView()
    val path = v.path
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("${host.title}: ${path ?: "…"}", color = Ink, fontSize = 13.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
        // Up sends a made-up ".." entry; the button is enabled only with a known path other than
        // root, so path!! is reached only with a path.
        TextButton(onClick = { actions.browse(host, path!!, Sftp.Entry('d', 0, "", "..")) }, enabled = path != null && path != "/") { Text("Up") }
        // The file dialog blocks until closed and yields null when cancelled, in which case
        // nothing is uploaded.
        TextButton(onClick = { chooseFile(host)?.let { actions.upload(host, it) } }, enabled = path != null && v.transfer == null) { Text("Upload…") }
        if (app.files.saved != null) TextButton(onClick = actions.finder) { Text("Show in Finder") }
    }
    Transfer(host, v)
    for (e in v.entries) {
        // Only folder rows are clickable, and a click opens that folder.
        Row(
            Modifier.fillMaxWidth().clickable(enabled = e.type == 'd') { actions.browse(host, path!!, e) }.padding(vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(e.name + if (e.type == 'd') "/" else "", color = Ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // Files get size, Download and Review; folders get none of these.
            if (e.type != 'd') {
                Text(Sftp.size(e.size), color = Dim, fontSize = 12.sp)
                // Disabled while a transfer runs, matching start's one-at-a-time rule.
                TextButton(onClick = { actions.download(host, e) }, enabled = v.transfer == null) { Text("Download") }
                TextButton(onClick = { actions.reviewFile(host, e) }) { ReviewLabel() }
            }
        }
    }
}

/** A running transfer with its progress and Cancel, the replace question, and the last failure. */
@Composable
private fun Transfer(host: SshHost, v: FilesView) {
    val actions = LocalActions.current
    // The progress row shows only while the view names a transfer.
    v.transfer?.let { name ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("$name ${v.percent}%", color = Ink, fontSize = 12.sp)
            Spacer(Modifier.width(8.dp))
            // percent runs 0 to 100, so 45 draws as 0.45 of the bar.
            LinearProgressIndicator({ v.percent / 100f }, Modifier.weight(1f))
            TextButton(onClick = { actions.cancelTransfer(host) }) { Text("Cancel") }
        }
    }
    // Shown while the view holds the name of a file that exists at the target; both buttons go to
    // answerReplace.
    v.replace?.let { name ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // fill = false lets the question shrink to its text, leaving room for the buttons.
            Box(Modifier.weight(1f, fill = false)) { Body("$name already exists there. Replace it?", Ink) }
            Spacer(Modifier.width(8.dp))
            Button(onClick = { actions.answerReplace(host, true) }) { Text("Replace") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { actions.answerReplace(host, false) }) { Text("Keep") }
        }
    }
    // The last failure stays until the next transfer or a successful listing clears it.
    v.failed?.let { Body(it, MaterialTheme.colorScheme.error) }
}

private fun chooseFile(host: SshHost): String? =
    FileDialog(null as Frame?, "Upload to ${host.title}", FileDialog.LOAD).run {
        isVisible = true
        // directory and file name are joined into one local path; file is null when the dialog was
        // cancelled.
        file?.let { File(directory, it).path }
    }

/** The right panel: the selected tab's files, changes, ports, notes, AI answers, or the waiting agents. */
@Composable
fun RightPanel(app: AppState, modifier: Modifier) {
    val actions = LocalActions.current
    val view = app.prefs.value.panel
    val tab = app.selected.value
    // Restarts when the tab or view changes and stops when the panel leaves composition; follow
    // runs before load so the data matches the current tab.
    LaunchedEffect(tab, view) {
        while (true) {
            app.panel.follow(tab)
            app.panel.load(view)
            delay(POLL_MS)
        }
    }
    Column(modifier.background(MaterialTheme.colorScheme.surface).padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
                for (v in PanelView.entries) {
                    Text(
                        v.label, fontSize = 12.sp, color = if (v == view) MaterialTheme.colorScheme.onPrimary else Ink,
                        modifier = Modifier.padding(end = 4.dp).background(if (v == view) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainer)
                            .clickable { actions.panelView(v) }.padding(horizontal = 6.dp, vertical = 3.dp),
                    )
                }
            }
            // Manual refresh, besides the timed poll.
            Text("↻", color = Dim, modifier = Modifier.clickable(onClick = actions.panelRefresh).padding(horizontal = 6.dp))
        }
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            val d = app.panel.data
            val shown = d.tab
            // Order matters: AGENTS needs no tab, and every later branch needs the shown tab.
            when {
                view == PanelView.AGENTS -> AgentsView(app)
                shown == null -> Body("Open a tab to see its ${view.label.lowercase()}.")
                view == PanelView.FILES -> PanelFiles(app, shown, d)
                view == PanelView.CHANGES -> PanelChanges(shown, d)
                view == PanelView.PORTS -> PanelPorts(shown, d)
                // With no folder and not unfollowed, NOTES shows nothing.
                view == PanelView.NOTES -> if (d.folder != null) NotesEditor(shown.host.id, d.folder) else if (d.unfollowed) Body("Can't read this tab's folder.")
                else -> PanelAi(app, shown)
            }
        }
    }
}

@Composable
private fun PanelFiles(app: AppState, tab: Tab, d: PanelData) {
    val actions = LocalActions.current
    // Without a folder, a message shows only when the tab could not be followed; otherwise the
    // view is empty.
    val dir = d.dir ?: return if (d.unfollowed) Body("Can't read this tab's folder.") else Unit
    Text(dir, color = Ink, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // For "/var/log/" the trim gives "/var/log" and the cut gives "/var"; for "/etc" the cut
        // is empty and becomes "/".
        if (dir != "/") Link("Up") { actions.panelBrowse(dir.trimEnd('/').substringBeforeLast('/').ifEmpty { "/" }) }
        // Shown only after browsing away; null goes back to the tab's own folder.
        if (d.browsed != null) { Spacer(Modifier.width(8.dp)); Link("Tab's folder") { actions.panelBrowse(null) } }
        Checkbox(d.hidden, actions.panelHidden)
        Text("Hidden files", color = Dim, fontSize = 12.sp)
    }
    // Null for local tabs, which switches the menus below to local actions.
    val host = tab.host as? SshHost
    // The transfer row appears only when that host already has a Files view.
    host?.let { h -> app.files.fileViews[h.id]?.let { Transfer(h, it) } }
    d.listingErr?.let { Body(it, MaterialTheme.colorScheme.error) }
    val listing = d.listing ?: return
    // Names starting with a dot are hidden unless the Hidden files box is ticked.
    for (e in listing.entries.filter { d.hidden || !it.name.startsWith(".") }) {
        // The local path is built from listing.dir, while the SFTP actions below use
        // listing.sftpDir.
        val path = Sftp.join(listing.dir, e.name)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                e.name + if (e.type == 'd') "/" else "", color = Ink, fontSize = 12.sp,
                modifier = Modifier.weight(1f).clickable(enabled = e.type == 'd') { actions.panelBrowse(path) }.padding(vertical = 2.dp),
            )
            when {
                // SSH files get Download and Review, SSH folders get no menu, and every local
                // entry gets a menu with Quick Look for files only.
                host != null && e.type != 'd' -> MenuButton("⋯", listOf(
                    MenuItem("Download") { actions.downloadIn(host, listing.sftpDir, e) },
                    MenuItem("Review with AI", pro = true) { actions.reviewFileIn(host, listing.sftpDir, e) },
                ))
                host == null -> MenuButton("⋯", listOfNotNull(
                    MenuItem("Quick Look") { actions.quickLook(path) }.takeIf { e.type != 'd' },
                    MenuItem("Insert path") { actions.insertPath(tab, path) },
                    MenuItem("Show in Finder") { actions.showInFinder(path) },
                ))
            }
        }
    }
}

@Composable
private fun PanelChanges(tab: Tab, d: PanelData) {
    val actions = LocalActions.current
    when (val g = d.git) {
        // No status yet shows Reading… unless the folder could not be followed.
        null -> Body(if (d.unfollowed) "Can't read this tab's folder." else "Reading…")
        is GitView.Problem -> Body(g.text)
        is GitView.Status -> {
            val s = g.status
            // For branch main, upstream origin/main, ahead 2 and behind 0 this reads "main →
            // origin/main ↑2".
            Body(
                (s.branch ?: "Detached HEAD") + (s.upstream?.let { " → $it" } ?: "") +
                    (if (s.ahead > 0) " ↑${s.ahead}" else "") + (if (s.behind > 0) " ↓${s.behind}" else ""),
            )
            if (s.changes.isEmpty()) Body("No changes.")
            for (c in s.changes) {
                Row(Modifier.fillMaxWidth().clickable { actions.openChange(tab.host, g.root, c) }.padding(vertical = 2.dp)) {
                    Text(c.code, color = WaitingColor, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    Spacer(Modifier.width(6.dp))
                    Text(c.path, color = Ink, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun PanelPorts(tab: Tab, d: PanelData) {
    val actions = LocalActions.current
    // An error wins over any ports; null ports means they have not been read yet.
    d.portsErr?.let { return Body(it) }
    val ports = d.ports ?: return Body("Reading…")
    if (ports.isEmpty()) Body("Nothing is listening.")
    for (p in ports) {
        Row(Modifier.fillMaxWidth().clickable { actions.openPort(tab, p) }.padding(vertical = 2.dp)) {
            Text("${p.port}", color = Ink, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.width(8.dp))
            Text(p.process, color = Dim, fontSize = 12.sp)
        }
    }
}

@Composable
private fun PanelAi(app: AppState, tab: Tab) {
    val actions = LocalActions.current
    // A tab with no history shows the empty message.
    val answers = app.aiHistory[tab].orEmpty()
    if (answers.isEmpty()) Body("No AI answers in this tab yet.")
    for (a in answers) {
        Column(Modifier.fillMaxWidth().clickable { actions.openAi(a) }.padding(vertical = 4.dp)) {
            Text("${a.kind} · ${a.time}", color = Dim, fontSize = 11.sp)
            // Only the question's first line is listed; a click opens the whole answer.
            Text(AiHistory.firstLine(a.question), color = Ink, fontSize = 12.sp)
        }
    }
}

/** The notes of a folder on a host, saved when left or on Save. */
@Composable
private fun NotesEditor(hostId: String, workspace: String) {
    val file = Notes.fileName(hostId, workspace)
    // Keyed by the notes file, so switching folders resets the remembered text instead of carrying
    // another folder's notes over.
    key(file) {
        val saved = remember { mutableStateOf(Notes.load(hostId, workspace)) }
        // An unsaved draft from an earlier failed save wins over the file's text.
        val text = remember { mutableStateOf(Notes.drafts[file]?.third ?: saved.value) }
        val failed = remember { mutableStateOf(false) }
        // Keyed on Unit inside key(file), so the dispose handler built by NotesEditorDispose runs
        // when the file changes or the editor leaves.
        DisposableEffect(Unit) { NotesEditorDispose(text, saved, hostId, workspace, file, failed) }
        OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth().heightIn(min = 200.dp), textStyle = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Enabled only while the text differs from what was last saved.
            TextButton(onClick = { saveNotesEditor(text, hostId, workspace, file, saved, failed) }, enabled = text.value != saved.value) { Text("Save") }
            if (failed.value) Body("Could not save; it is kept to try again.", MaterialTheme.colorScheme.error)
        }
    }
}

/** Saves the editor's text as the notes of [workspace] on [hostId]; a failed save stays a draft for [Notes.saveDrafts]. */
fun saveNotesEditor(text: MutableState<String>, hostId: String?, workspace: String?, key: String, saved: MutableState<String>, failed: MutableState<Boolean>) {
    // Without a host or folder nothing is saved or drafted.
    if (hostId == null || workspace == null) return
    val t = text.value
    // The draft is stored before writing, so a save that throws leaves it for a later retry.
    Notes.drafts[key] = Triple(hostId, workspace, t)
    runCatching { Notes.save(hostId, workspace, t) }
        .onSuccess { saved.value = t; failed.value = false; Notes.drafts.remove(key) }
        .onFailure { failed.value = true }
}
