package com.lorrotor.hopshell.desktop

/** Every way the shell UI does something — the menu bar, palette, and sidebar
 * all reach the same handlers through this one bundle instead of a dozen
 * loose callbacks. Handlers from `viewChanges` on default to no-ops, so call
 * sites only override the ones they actually use. */
class Actions(
  val newShell: (Host) -> Unit,
  val newTab: () -> Unit,
  val openWorkspace: (Host, TmuxSession) -> Unit,
  val openWorkspaceNewTab: (Host, TmuxSession) -> Unit,
  val select: (Tab) -> Unit,
  val close: (Tab) -> Unit,
  val closeOthers: (Tab) -> Unit,
  val duplicate: (Tab) -> Unit,
  val reconnect: (Tab) -> Unit,
  val disconnect: (SshHost) -> Unit,
  val askRemove: (SshHost) -> Unit,
  val add: (String, String, String) -> Boolean,
  val openAgent: (Waiting) -> Unit,
  val askWorkspace: (Host) -> Unit,
  val askRename: (Host, TmuxSession) -> Unit,
  val askClose: (Host, TmuxSession) -> Unit,
  val askAgent: () -> Unit,
  val answer: (Waiting, Boolean) -> Unit,
  val installHook: (Host) -> Unit,
  val startAgent: (Host, Snippet) -> Unit,
  val startAgentIn: (Host, TmuxSession, Snippet) -> Unit,
  val removeAgent: (Snippet) -> Unit,
  val showPage: (Page) -> Unit,
  val dismiss: () -> Unit,
  val showFiles: (SshHost) -> Unit,
  val browse: (SshHost, String, Sftp.Entry) -> Unit,
  val download: (SshHost, Sftp.Entry) -> Unit,
  val upload: (SshHost, String) -> Unit,
  val cancelTransfer: (SshHost) -> Unit,
  val answerReplace: (SshHost, Boolean) -> Unit,
  val finder: () -> Unit,
  // Every parameter from here on defaults to a no-op, so a call site that
  // doesn't care about any of these still compiles.
  val viewChanges: (Host, TmuxSession) -> Unit = { _, _ -> },
  val reviewDiff: (Host, TmuxSession) -> Unit = { _, _ -> },
  val reviewWaiting: (Waiting) -> Unit = { },
  val reviewFile: (SshHost, Sftp.Entry) -> Unit = { _, _ -> },
  val searchHistory: (Host, TmuxSession) -> Unit = { _, _ -> },
  val showForward: (SshHost) -> Unit = { },
  val whatHappenedIn: (Host, TmuxSession) -> Unit = { _, _ -> },
  val whatHappenedWaiting: (Waiting) -> Unit = { },
  val reviewClipboard: () -> Unit = { },
  val selectAi: (AiMode) -> Unit = { },
  val saveAi: (AiPrefs) -> Unit = { },
  val setKey: (ApiProvider, String, (String) -> Unit) -> Unit = { _, _, _ -> },
  val removeKey: (ApiProvider, Boolean) -> Unit = { _, _ -> },
  val showPair: (Pair<Host, String>?) -> Unit = { },
  // Settings → Appearance: unsaved preview of the edited prefs.
  val unsavedAppearance: (Prefs) -> Unit = { },
  // Settings → Workspaces: organization (tag/move) + the saved sidebar sort.
  val setTag: (Host, String, WorkspaceTag?) -> Unit = { _, _, _ -> },
  val askTag: (Host, TmuxSession) -> Unit = { _, _ -> },
  val askFolder: (Host, TmuxSession) -> Unit = { _, _ -> },
  val setSort: (WorkspaceSort) -> Unit = { },
  // Settings → Workflows → Quick Commands: replaces the whole list. The
  // default does nothing and returns false.
  val saveQuick: (List<QuickCommand>) -> Boolean = { false },
  val markFinish: (Host, TmuxSession) -> Unit = { _, _ -> },
  val openFinished: (Finished) -> Unit = { },
  val dismissFinished: (Finished) -> Unit = { },
  // The sidebar panel's own state (view/navigation/refresh/hidden).
  val panelView: (PanelView) -> Unit = { },
  val panelBrowse: (String?) -> Unit = { },
  val panelRefresh: () -> Unit = { },
  val panelHidden: (Boolean) -> Unit = { },
  // Sidebar rich actions: Quick Look a local file, insert its path into the
  // active terminal, reveal it in Finder, and open a Git panel change.
  val quickLook: (String) -> Unit = { },
  val insertPath: (Tab, String) -> Unit = { _, _ -> },
  val showInFinder: (String) -> Unit = { },
  val openChange: (Host, String, PanelParse.Change) -> Unit = { _, _, _ -> },
  // Sidebar download/review; the directory is passed in explicitly.
  val downloadIn: (SshHost, String, Sftp.Entry) -> Unit = { _, _, _ -> },
  val reviewFileIn: (SshHost, String, Sftp.Entry) -> Unit = { _, _, _ -> },
  // Sidebar AI / Ports.
  val openAi: (AiEntry) -> Unit = { },
  val openPort: (Tab, ListeningPort) -> Unit = { _, _ -> },
  // Sidebar "What happened here?" for a Waiting, inserting back into the Tab.
  val whatHappenedHere: (Tab, Waiting) -> Unit = { _, _ -> },
)
