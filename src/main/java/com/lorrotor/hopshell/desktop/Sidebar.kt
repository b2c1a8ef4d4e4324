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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(host.title, color = Ink, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, modifier = Modifier.weight(1f))
                MenuButton("+", listOfNotNull(MenuItem("New shell") { actions.newShell(host) }, (host as? SshHost)?.let { h -> MenuItem("Files…") { actions.showFiles(h) } }))
            }
            when {
                st == null -> Body("Checking…")
                !st.connected -> Body("Not connected. Open a shell to connect.")
                st.note != null -> Body(st.note)
            }
            val ws = st?.workspaces.orEmpty()
            val tags = app.tags.value
            val sorted = WorkspaceTags.sort(
                ws, tags.sort, { it.session }, { tags.tagOf(host.id, it.session.name) },
                { w -> app.tabs.any { it.host == host && it.guard?.name == w.session.name } },
            )
            var header: String? = null
            for (w in sorted) {
                val tag = tags.tagOf(host.id, w.session.name)
                if (tags.sort == WorkspaceSort.TAG && WorkspaceTags.headerKey(tag) != header) {
                    header = WorkspaceTags.headerKey(tag)
                    Text(WorkspaceTags.header(tag), color = Dim, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
                }
                WorkspaceRow(host, w, tag, (host to w.session.name) in rebounded)
            }
        }
    }
}

@Composable
private fun WorkspaceRow(host: Host, w: Workspace, tag: WorkspaceTag?, back: Boolean) {
    val actions = LocalActions.current
    Column(Modifier.fillMaxWidth().clickable { actions.openWorkspace(host, w.session) }.padding(vertical = 4.dp, horizontal = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            tag?.let { t ->
                Text(
                    t.name.ifEmpty { " " }, fontSize = 10.sp, color = androidx.compose.ui.graphics.Color.Black,
                    modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(hex(WorkspaceTags.colour(t.colour)!!.hex)).padding(horizontal = 4.dp),
                )
                Spacer(Modifier.width(4.dp))
            }
            Text((if (back) "↺ " else "") + w.session.name, color = Ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
            MenuButton("⋯", listOf(
                MenuItem("Open in new tab") { actions.openWorkspaceNewTab(host, w.session) },
                MenuItem("View changes", pro = true) { actions.viewChanges(host, w.session) },
            ))
        }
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
