package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Reaches the main window's workspaces from outside it: opens a workspace that came back, and
 * tells whether the user is looking at a host.
 */
class WorkspaceWindows(private val hosts: HostRegistry) {
    /** The main window's handlers, once it is shown. */
    var actions: Actions? = null

    /** The host of the tab in front while the main window has the focus, else null. */
    var focusedHost by mutableStateOf<Host?>(null)

    /** Opens the workspace named [name] on [host] again, in place of its lost tabs. */
    fun open(host: Host, name: String) {
        val a = actions ?: return
        val session = hosts.states[host.id]?.workspaces?.firstOrNull { it.session.name == name }?.session ?: return
        val lost = openTabs.filter { it.lost && it.host == host && it.guard?.name == name }
        if (lost.isEmpty()) return
        lost.forEach(a.close)
        a.openWorkspace(host, session)
    }

    /** The tabs of the main window, kept by it. */
    var openTabs: List<Tab> = emptyList()

    fun isFocused(host: Host): Boolean = focusedHost == host

    /** Workspaces open in the main window only; nothing else to place. */
    @Composable
    fun install(local: ProvidableCompositionLocal<Actions>) = Unit
}

/** What the tray icon's clicks change. */
class TrayClicks {
    /** Whether the app shows no Dock icon; the Dock is macOS only, so it stays shown. */
    val dockHidden: Boolean = false
}

fun installTrayClicks(): TrayClicks = TrayClicks()
