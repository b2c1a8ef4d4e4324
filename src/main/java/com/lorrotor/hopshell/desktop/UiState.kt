package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** UiState — snapshot of desktop UI. */
class UiState(
    val hosts: List<Host>,
    val states: SnapshotStateMap<String, HostState>,
    val waiting: List<Waiting>,
    val tabs: List<Tab>,
    val selected: Tab?,
    val message: Message?,
    val savedFile: Boolean,
    val answering: Set<String>,
    val hookStates: Map<String, HookInstall.State>,
    val installingHooks: Set<String>,
    val templates: List<Snippet>,
    val starting: Set<String>,
    val page: Page?,
    val prefs: Prefs,
    val filesHost: SshHost?,
    val fileViews: Map<String, FilesView>,
    val recent: List<Recent>,
    val ai: AiPrefs = AiPrefs(),
    val keyHints: Map<String, String> = emptyMap(),
    val pairWorkspace: Pair<Host, String>? = null,
    val zooms: Int = 0,
    val tags: WorkspaceTags.State = WorkspaceTags.State(),
    val keyBusy: Set<String> = emptySet(),
    val quickCommands: List<QuickCommand> = emptyList(),
    val finished: List<Finished> = emptyList(),
    val installedAgents: Map<String, Set<String>> = emptyMap(),
    val panel: PanelData = PanelData(),
    val aiHistory: List<AiEntry> = emptyList(),
    val clock: StateClock = StateClock(),
)
