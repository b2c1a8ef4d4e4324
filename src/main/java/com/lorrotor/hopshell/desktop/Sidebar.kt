/*
 * Draws the sidebar as one scrolling column: for each host, a header row with its title, a
 * starting note and menus, then one status line, then its workspaces sorted by WorkspaceTags, each
 * drawn by WorkspaceRow. Menu and link clicks go to the LocalActions handlers. Host status,
 * workspaces, tags and tabs are read from AppState, and each workspace's agent statuses come from
 * its own list. The same agent list feeds the host's "+" menu and every workspace menu's start
 * entries.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The hosts, each with its workspaces and the agents in them. */
@Composable
fun Sidebar(app: AppState, rebounded: Set<Pair<Host, String>>, modifier: Modifier) {
    val actions = LocalActions.current
    Column(modifier.background(MaterialTheme.colorScheme.surface).verticalScroll(rememberScrollState()).padding(8.dp)) {
        for (host in app.hosts) {
            val st = app.states[host.id]
            // Keyed on host and connected, so it runs again when the connection changes; it
            // refreshes only when connected is true, for example when it goes from false to true.
            LaunchedEffect(host, st?.connected) { if (st?.connected == true) app.refreshInstalled(host) }
            // The installed agents that Launcher makes available, plus the user's templates; each
            // becomes a "Start …" entry here and in every workspace row.
            val agents = Launcher.available(app.installedAgents[host.id]) + app.templates.value
            // Right-clicking the header sets this, and it is passed to the ⋯ menu below, so a
            // right-click opens that menu; remember(host) gives each host its own state.
            val hostMenu = remember(host) { mutableStateOf(false) }
            Row(Modifier.fillMaxWidth().rightClickOpens(hostMenu).padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(host.title, color = Ink, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, modifier = Modifier.weight(1f))
                if (app.starting[host.id] == true) Text("Starting…", color = Dim, fontSize = 11.sp)
                // listOfNotNull drops the Files entry, which is null for any host that is not an
                // SshHost.
                MenuButton("+", listOfNotNull(MenuItem("New shell") { actions.newShell(host) }, MenuItem("New workspace…") { actions.askWorkspace(host) }, (host as? SshHost)?.let { h -> MenuItem("Files…") { actions.showFiles(h) } }) +
                    agents.map { t -> MenuItem("Start ${t.name}…", pro = true) { actions.startAgent(host, t) } })
                // A host with no state yet counts as not connected, so Disconnect stays disabled
                // until connected is true.
                if (host is SshHost) MenuButton("⋯", listOf(
                    MenuItem("Port forward…") { actions.showForward(host) },
                    MenuItem("Disconnect", enabled = st?.connected == true) { actions.disconnect(host) },
                    MenuItem("Remove…", danger = true) { actions.askRemove(host) },
                ), hostMenu)
            }
            when {
                // Checked in this order, so a missing state wins over the rest; a connected host
                // with no note shows no status line.
                st == null -> Body("Checking…")
                !st.connected -> Body("Not connected. Open a shell to connect.")
                st.note != null -> Body(st.note)
            }
            // With no state yet, the list is empty and no workspace rows are drawn.
            val ws = st?.workspaces.orEmpty()
            val tags = app.tags.value
            // Sorting takes the sort mode, the session of each workspace, its tag, and whether any
            // tab of this host has a guard with that session's name.
            val sorted = WorkspaceTags.sort(
                ws, tags.sort, { it.session }, { tags.tagOf(host.id, it.session.name) },
                { w -> app.tabs.any { it.host == host && it.guard?.name == w.session.name } },
            )
            // The group key of the last header drawn; a new header appears whenever the key
            // changes, so keys A, A, B give two headers.
            var header: String? = null
            for (w in sorted) {
                val tag = tags.tagOf(host.id, w.session.name)
                // Headers appear only when sorting by tag.
                if (tags.sort == WorkspaceSort.TAG && WorkspaceTags.headerKey(tag) != header) {
                    header = WorkspaceTags.headerKey(tag)
                    Text(WorkspaceTags.header(tag), color = Dim, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
                }
                // A workspace is marked as rebounded when the pair of this host and its session
                // name is in the set.
                WorkspaceRow(host, w, tag, (host to w.session.name) in rebounded, agents)
            }
        }
        Link("+ Add host") { actions.showPage(Page.AddHost) }
        Link("Phone…") { actions.showPair(null) }
    }
}

/**
 * One workspace: a click opens it, and a right-click or ⋯ opens its menu; a line of agent status
 * tags follows when there are any.
 */
@Composable
private fun WorkspaceRow(host: Host, w: Workspace, tag: WorkspaceTag?, back: Boolean, agents: List<Snippet>) {
    val actions = LocalActions.current
    // Unkeyed, so the menu state belongs to this call's position in the composition.
    val menu = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().rightClickOpens(menu).clickable { actions.openWorkspace(host, w.session) }.padding(vertical = 4.dp, horizontal = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The tag chip: an empty name is drawn as a space so the coloured box still shows,
            // filled with the colour that WorkspaceTags looks up for the tag's colour value.
            tag?.let { t ->
                Text(
                    t.name.ifEmpty { " " }, fontSize = 10.sp, color = Color.Black,
                    modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(hex(WorkspaceTags.colour(t.colour)!!.hex)).padding(horizontal = 4.dp),
                )
                Spacer(Modifier.width(4.dp))
            }
            Text((if (back) "↺ " else "") + w.session.name, color = Ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // Fixed entries come first, then one start entry for each agent, and Close always
            // last.
            MenuButton(
                "⋯",
                listOf(
                    MenuItem("Open in new tab") { actions.openWorkspaceNewTab(host, w.session) },
                    MenuItem("Rename…") { actions.askRename(host, w.session) },
                    MenuItem("Tag…") { actions.askTag(host, w.session) },
                    MenuItem("Set folder…") { actions.askFolder(host, w.session) },
                    MenuItem("Search history…") { actions.searchHistory(host, w.session) },
                    MenuItem("View changes", pro = true) { actions.viewChanges(host, w.session) },
                    MenuItem("Review changes with AI", pro = true) { actions.reviewDiff(host, w.session) },
                    MenuItem("What happened?", pro = true) { actions.whatHappenedIn(host, w.session) },
                    MenuItem("Continue on phone…") { actions.showPair(host to w.session.name) },
                    MenuItem("Tell me when this finishes", pro = true) { actions.markFinish(host, w.session) },
                ) + agents.map { t -> MenuItem("Start ${t.name} here", pro = true) { actions.startAgentIn(host, w.session, t) } } +
                    MenuItem("Close workspace…", danger = true) { actions.askClose(host, w.session) },
                menu,
            )
        }
        // Summarises the statuses of the workspace's agents; tags that mark waiting are drawn in
        // WaitingColor and the rest in Dim.
        val agentTags = SidebarAgents.tags(w.agents.map { it.status })
        if (agentTags.isNotEmpty()) Row {
            for (t in agentTags) {
                Text(
                    t.text, fontSize = 11.sp, color = if (t.waiting) WaitingColor else Dim,
                    modifier = Modifier.padding(end = 6.dp),
                )
            }
        }
    }
}
