/*
 * Builds the main window and wires it to AppState. AppWindow creates the AppState and its Actions
 * once, then copies the tabs, the handlers and the focused host into WorkspaceWindows on every
 * recomposition. AWT listeners track focus and the window's position, and a collector saves the
 * position. The window's content is a lambda with a slot for extra content, which is shown here
 * and also handed to snapshotOnLaunch. The dialogs that stand in their own windows are composed
 * beside it, each with its own LocalActions and theme. Shortcuts go into the root pane's input
 * map, so they fire whichever component has focus.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.ApplicationScope
import java.awt.AWTEvent
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JRootPane
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import com.jediterm.terminal.ui.JediTermWidget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull

/** The handlers of the main window, for every view inside it. */
val LocalActions: ProvidableCompositionLocal<Actions> = staticCompositionLocalOf { error("No Actions provided") }

/** The main window: its own title bar, the hosts, the tabs and the tab or page in front. */
@Composable
fun FrameWindowScope.AppWindow(
    hosts: HostRegistry,
    windows: WorkspaceWindows,
    files: FilesController,
    rebounded: Set<Pair<Host, String>>,
    onQuit: () -> Unit,
    dockHidden: Boolean,
    prefs: MutableState<Prefs>,
) {
    // Every coroutine AppState launches runs in this scope, so all of it is cancelled when the
    // window leaves composition.
    val scope = rememberCoroutineScope()
    // Routes exitApplication from AppState to onQuit.
    val application = remember { object : ApplicationScope { override fun exitApplication() = onQuit() } }
    // remember without keys builds the state once. Later values of hosts, windows, files or prefs
    // passed to AppWindow are not seen by it.
    val app = remember { AppState(hosts, windows, files, application, scope, prefs) }
    val actions = remember { app.actions() }
    // These assignments run on every recomposition. openTabs is a copy of the list at that moment.
    windows.actions = actions
    windows.openTabs = app.tabs.toList()
    // Null whenever the window lacks focus, even while a tab is selected.
    windows.focusedHost = if (app.focused.value) app.selected.value?.host else null
    // Keyed on the window. The listeners come off and the saving job stops when it is disposed.
    DisposableEffect(window) {
        val focus = object : WindowAdapter() {
            override fun windowGainedFocus(e: WindowEvent) { app.focused.value = true }
            override fun windowLostFocus(e: WindowEvent) { app.focused.value = false }
        }
        // Holds only the latest place and size. The initial null is filtered out, so nothing is
        // saved before a move or resize.
        val moved = MutableStateFlow<Pair<WindowPosition, DpSize>?>(null)
        val place = object : ComponentAdapter() {
            // Window coordinates are taken as dp values unchanged.
            fun keep() { moved.value = WindowPosition(window.x.dp, window.y.dp) to DpSize(window.width.dp, window.height.dp) }
            override fun componentMoved(e: ComponentEvent) = keep()
            override fun componentResized(e: ComponentEvent) = keep()
        }
        window.addWindowFocusListener(focus)
        window.addComponentListener(place)
        // collectLatest means that when a new place arrives while a save is suspended, that save
        // is cancelled for the newer one.
        val saving = scope.launchSaving(moved, app)
        onDispose {
            window.removeWindowFocusListener(focus)
            window.removeComponentListener(place)
            saving.cancel()
        }
    }
    // The side columns' widths while a splitter is dragged; kept in the prefs once it is let go.
    val left = remember { mutableStateOf(prefs.value.left.toFloat()) }
    val right = remember { mutableStateOf(prefs.value.right.toFloat()) }
    // The same bounds as Prefs.widths, as floats, for clamping during a drag. keepAppUiState
    // rounds and clamps again when the widths are saved.
    val widths = Prefs.widths.first.toFloat()..Prefs.widths.last.toFloat()
    // The window's whole content, with extra drawn last inside the Surface. AppWindow passes an
    // empty slot, and snapshotOnLaunch gets the same lambda.
    val ui: @Composable (@Composable () -> Unit) -> Unit = { extra ->
        DisposableEffect(window) {
        // Bindings are named by index, so binding again overwrites the same entries. Disposal
        // leaves them in place.
        window.rootPane.bind(shortcuts(app, actions))
        onDispose { }
    }
    CompositionLocalProvider(LocalActions provides actions) {
            AppThemeRoot(prefs.value) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Column(Modifier.fillMaxSize()) {
                        TitleBar(onQuit)
                        // An error takes the banner before any note, and dismissing goes through
                        // the handlers.
                        app.message?.let { Banner(it) { actions.dismiss() } }
                        // Save merges the unsaved appearance into the current prefs and then
                        // clears it. Discard only clears it.
                        app.unsaved.value?.let { p -> Unsaved({ app.savePrefs(app.prefs.value.withAppearance(p)); app.unsaved.value = null }) { app.unsaved.value = null } }
                        Row(Modifier.weight(1f)) {
                            if (prefs.value.leftOpen) {
                                Sidebar(app, rebounded, Modifier.width(left.value.dp).fillMaxHeight())
                                // Each drag delta widens the left column, clamped to widths.
                                // Letting go saves both widths with the current UI state.
                                Splitter({ left.value = (left.value + it).coerceIn(widths) }) { KeepColumnWidths(app::savePrefs, app.uiState(), left, right)() }
                            }
                            Column(Modifier.weight(1f).fillMaxHeight()) {
                                TabStrip(app)
                                Box(Modifier.weight(1f).fillMaxWidth()) { Center(app) }
                            }
                            if (prefs.value.rightOpen) {
                                // The sign is reversed for the right column: a positive delta
                                // narrows it. For example, 300 with a drag of +20 becomes 280,
                                // clamped to widths.
                                Splitter({ right.value = (right.value - it).coerceIn(widths) }) { KeepColumnWidths(app::savePrefs, app.uiState(), left, right)() }
                                RightPanel(app, Modifier.width(right.value.dp).fillMaxHeight())
                            }
                        }
                    }
                    // Drawn after the Column, so the port forward dialog sits above the layout.
                    Dialogs(app)
                    extra()
                }
            }
        }
    }
    // The main content with nothing extra.
    ui { }
    // These dialogs are outside ui's provider, so they need their own LocalActions and theme.
    CompositionLocalProvider(LocalActions provides actions) { AppThemeRoot(prefs.value) { WorkspaceDialogs(app); AiDialogs(app) } }
    // One dialog per entry in changes. key(k) keeps each dialog's state with its workspace. The
    // count in the value rises with every request for that workspace and is passed on as focus.
    for ((k, focus) in app.changes.toList()) key(k) {
        val (host, name, created) = k
        CompositionLocalProvider(LocalActions provides actions) {
            AppThemeRoot(prefs.value) {
                // Closing drops both the entry and its first file, so a later request starts
                // without a preset file.
                ViewChangesDialog(
                    name, focus, { app.readChanges(host, name, created) },
                    { _, files -> app.reviewChanges(host, name, files) },
                    { app.changes.remove(k); app.changeFiles.remove(k) }, app.changeFiles[k],
                )
            }
        }
    }
    // Opens Welcome once until the prefs say welcomed, and opens Pro when a restore code arrives.
    // The loop ends only when the window leaves composition.
    LaunchedEffect(Unit) {
        if (!prefs.value.welcomed) app.page.value = Page.Welcome
        RestoreLinks.ready { code -> ProNow.restoreCode = code; app.page.value = Page.Pro }
        // The plan is checked at start and then daily.
        while (true) {
            withContext(Dispatchers.IO) { ProNow.refresh() }
            // 24 × 3,600,000 ms = 86,400,000 ms, which is one day.
            delay(24 * 3_600_000L)
        }
    }
    // Kept as a value so the effect below can hand the FrameWindowScope on.
    val frame = this
    // Receives the same ui lambda the window shows, along with the state it needs to draw the
    // launch snapshot.
    LaunchedEffect(Unit) { snapshotOnLaunch(frame, app.tabs, app.hosts, app.page, ui, app.selected, app.error, app.states) }
}

/** Keys that work anywhere in the window, the terminal included (it hands ⌘ keys on to these bindings). */
internal fun JRootPane.bind(keys: List<Pair<KeyStroke, () -> Unit>>) = keys.forEachIndexed { i, (stroke, run) ->
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, "binkline-$i")
    // WHEN_IN_FOCUSED_WINDOW makes a stroke fire from any focused component in the window, unless
    // that component consumes the key first.
    actionMap.put("binkline-$i", object : AbstractAction() { override fun actionPerformed(e: ActionEvent) = run() })
}

/** The app's keys, as Help names them; ⌘ is Meta. */
internal fun shortcuts(app: AppState, actions: Actions): List<Pair<KeyStroke, () -> Unit>> {
    // On macOS, Meta is the ⌘ key.
    val meta = InputEvent.META_DOWN_MASK
    // Shift-plus-⌘ strokes.
    val shift = meta or InputEvent.SHIFT_DOWN_MASK
    fun key(code: Int, mask: Int = meta) = KeyStroke.getKeyStroke(code, mask)
    // Applies a change to the current prefs and saves it through AppState, which also restyles the
    // terminals and writes the file.
    fun prefs(change: (Prefs) -> Prefs) = app.savePrefs(change(app.prefs.value))
    // Clamped to Prefs.sizes, so ⌘= at the largest size saves the same size again.
    fun size(s: Int) = prefs { it.copy(size = s.coerceIn(Prefs.sizes)) }
    // The `?: Unit` keeps each lambda's result Unit when nothing is selected or found. ⇧⌘O opens
    // the first waiting agent, taking hosts in registry order. ⌘1 to ⌘9 rely on VK_1 through VK_9
    // following VK_0: n = 3 gives VK_3 and tabs[2], and a missing tab does nothing.
    return listOf(
        key(KeyEvent.VK_T) to actions.newTab,
        key(KeyEvent.VK_W) to { app.selected.value?.let(actions.close) ?: Unit },
        key(KeyEvent.VK_B) to { prefs { it.copy(leftOpen = !it.leftOpen) } },
        key(KeyEvent.VK_B, shift) to { prefs { it.copy(rightOpen = !it.rightOpen) } },
        key(KeyEvent.VK_N, shift) to { actions.askWorkspace(LocalHost) },
        key(KeyEvent.VK_O, shift) to { app.hosts.firstNotNullOfOrNull { h -> waitingOn(h, app.states[h.id]).firstOrNull() }?.let(actions.openAgent) ?: Unit },
        key(KeyEvent.VK_COMMA) to { actions.showPage(Page.Settings) },
        key(KeyEvent.VK_SLASH, shift) to { actions.showPage(Page.Help) },
        key(KeyEvent.VK_EQUALS) to { size(app.prefs.value.size + 1) },
        key(KeyEvent.VK_MINUS) to { size(app.prefs.value.size - 1) },
        key(KeyEvent.VK_0) to { size(Prefs().size) },
    ) + (1..9).map { n -> key(KeyEvent.VK_0 + n) to { app.tabs.getOrNull(n - 1)?.let(actions.select) ?: Unit } }
}

private fun kotlinx.coroutines.CoroutineScope.launchSaving(
    moved: MutableStateFlow<Pair<WindowPosition, DpSize>?>,
    app: AppState,
) = launch {
    // Saves each new place and size, skipping the initial null.
    moved.filterNotNull().collectLatest { savePosition(it, app.prefs, app.application, app.tabs, app.error) }
}

@Composable
private fun FrameWindowScope.TitleBar(onQuit: () -> Unit) {
    val actions = LocalActions.current
    // Lets this custom title bar drag the window.
    WindowDraggableArea {
        Row(
            Modifier.fillMaxWidth().height(36.dp).background(MaterialTheme.colorScheme.surface).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Binkline", color = Ink, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            MenuButton(
                "Menu",
                listOf(
                    MenuItem("Settings") { actions.showPage(Page.Settings) },
                    MenuItem("Help") { actions.showPage(Page.Help) },
                    MenuItem("Get Started") { actions.showPage(Page.GetStarted) },
                    MenuItem("AI Guide") { actions.showPage(Page.AiGuide) },
                    MenuItem("Demo") { actions.showPage(Page.Demo) },
                    MenuItem("Pair with a phone…") { actions.showPair(null) },
                    MenuItem("Binkline Pro") { actions.showPage(Page.Pro) },
                    MenuItem("Diagnostics") { actions.showPage(Page.Diagnostics) },
                    MenuItem("About") { actions.showPage(Page.About) },
                    MenuItem("Quit") { onQuit() },
                ),
            )
            // Minimizes without going through any close handling.
            TextButton(onClick = { window.isMinimized = true }) { Text("–") }
            // Sends a closing event instead of disposing, so the ✕ takes the same path as the
            // system close.
            TextButton(onClick = { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING)) }) { Text("✕") }
        }
    }
}

@Composable
private fun Banner(message: Message, onDismiss: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(message.tone.color).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // White text on the tone's color, with its icon first.
        Text("${message.tone.icon} ${message.text}", color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text("✕", color = Color.White, modifier = Modifier.clickable(onClick = onDismiss).padding(4.dp))
    }
}

/** The dialogs the window's state asks for. */
@Composable
private fun Dialogs(app: AppState) {
    // Shown while forwardHost is set, and prefilled with forwardPort, which openPort sets for SSH
    // tabs. Start and stop always act on this host.
    app.forwardHost.value?.let { host ->
        PortForwardDialog(
            host, app.forwards[host.id].orEmpty(), app.forwardBusy[host.id] == true, app.forwardProblems[host.id],
            start = { h, remote, local -> app.startForward(host, h, remote, local) },
            stop = { app.stopForward(host, it) },
            onClose = { app.forwardHost.value = null },
            port = app.forwardPort.value,
        )
    }
}

/** A line between two columns that moves them by dragging; [done] runs once it is let go. */
@Composable
private fun Splitter(moved: (Float) -> Unit, done: () -> Unit) {
    // The drag delta goes to moved unchanged, and done runs once when the drag stops.
    Box(
        Modifier.width(4.dp).fillMaxHeight().background(MaterialTheme.colorScheme.outlineVariant)
            .draggable(rememberDraggableState(moved), Orientation.Horizontal, onDragStopped = { done() }),
    )
}

@Composable
private fun Unsaved(save: () -> Unit, discard: () -> Unit) {
    // Same look as an info banner, with its own Save and Discard.
    Row(Modifier.fillMaxWidth().background(Tone.Info.color).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("${Tone.Info.icon} Appearance changes are not saved.", color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = save) { Text("Save", color = Color.White) }
        TextButton(onClick = discard) { Text("Discard", color = Color.White) }
    }
}

@Composable
private fun TabStrip(app: AppState) {
    val actions = LocalActions.current
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainer).horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A tab looks in front only when it is selected and no page covers it.
        for (tab in app.tabs) {
            val front = app.selected.value === tab && app.page.value == null
            Row(
                Modifier.background(if (front) MaterialTheme.colorScheme.background else MaterialTheme.colorScheme.surfaceContainer)
                    .clickable { actions.select(tab) }.padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For example, a lost tab named build with two bells reads "⚠ build 🔔2".
                Text((if (tab.lost) "⚠ " else "") + tab.name + (if (tab.bells > 0) " 🔔${tab.bells}" else ""), color = if (front) Ink else Dim, fontSize = 13.sp)
                MenuButton("⋯", buildList {
                    // Reconnect is offered only for lost tabs. Close others is disabled when this
                    // is the only tab.
                    if (tab.lost) add(MenuItem("Reconnect") { actions.reconnect(tab) })
                    add(MenuItem("Duplicate") { actions.duplicate(tab) })
                    add(MenuItem("Close others", enabled = app.tabs.size > 1) { actions.closeOthers(tab) })
                    add(MenuItem("Close") { actions.close(tab) })
                })
            }
        }
        TextButton(onClick = actions.newTab) { Text("+") }
    }
}

@Composable
private fun Center(app: AppState) {
    val page = app.page.value
    val tab = app.selected.value
    when {
        // A page always covers the selected tab.
        page != null -> PageHost(app, page)
        tab != null -> key(tab) {
            // key(tab) gives each tab its own SwingPanel. The offscreen snapshot scene paints the
            // terminal itself, so no panel is made there.
            if (!LocalOffscreen.current) SwingPanel(factory = { tab.widget }, modifier = Modifier.fillMaxSize())
            // Showing a tab clears its bell count.
            LaunchedEffect(tab) { tab.bells = 0 }
        }
        else -> Column(Modifier.fillMaxSize().padding(24.dp)) {
            Body("Open a workspace from the left, or a shell with +.")
        }
    }
}

/** A right-click here opens [menu], the menu of the row's ⋯. */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.rightClickOpens(menu: MutableState<Boolean>) = onPointerEvent(PointerEventType.Press) { if (it.buttons.isSecondaryPressed) menu.value = true }

/** True in the launch snapshot's offscreen scene, which paints the terminal itself and can't hold a SwingPanel. */
internal val LocalOffscreen = staticCompositionLocalOf { false }

/** A button that opens a menu of [items]; a click anywhere else, the terminal included, closes it. */
@Composable
fun MenuButton(label: String, items: List<MenuItem>, menu: MutableState<Boolean> = remember { mutableStateOf(false) }) {
    // The state can come from outside, so rightClickOpens and the ⋯ button can share one menu.
    var open by menu
    Box {
        Text(label, color = Dim, fontSize = 13.sp, modifier = Modifier.clickable { open = true }.padding(horizontal = 6.dp, vertical = 2.dp))
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DisposableEffect(Unit) {
                // Clicks on the Swing terminal never reach a Compose popup, so AWT reports them.
                val listener = AWTEventListener { e ->
                    val c = e.source as? java.awt.Component
                    // Only presses on a component inside a JediTermWidget close the menu. Other
                    // Swing clicks are left to Compose.
                    if (e.id == MouseEvent.MOUSE_PRESSED && c != null && SwingUtilities.getAncestorOfClass(JediTermWidget::class.java, c) != null) open = false
                }
                Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.MOUSE_EVENT_MASK)
                // Its result is the effect's disposal for this listener.
                MenuListenerDispose(listener)
            }
            for (item in items) {
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(item.label, color = if (item.danger) MaterialTheme.colorScheme.error else Ink, modifier = Modifier.weight(1f, fill = false))
                            // The Pro tag shows only while Pro is locked.
                            if (item.pro && ProGate.locked()) { Spacer(Modifier.width(6.dp)); ProTag() }
                        }
                    },
                    enabled = item.enabled,
                    onClick = { open = false; item.run() },
                )
            }
        }
    }
}
