/*
 * Starts the desktop app: it sets AWT and Compose system properties, installs RestoreLinks,
 * migrates the app directory under the user's home, then runs a Compose application. Inside it,
 * one HostRegistry feeds the workspace windows, the tray badge count and a long-lived effect that
 * forwards finish events, announces waiting agents and opens windows for rebounded hosts.
 * trayImage redraws the tray icon from the count on each recomposition, painting in black so the
 * menu bar can tint it. Closing the main window only hides it; the tray's Quit or AppWindow's
 * onQuit ends the application.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.nio.file.Paths

/**
 * Desktop entry point: the Compose window plus a menu-bar (tray) item that
 * shows the bunny and, when above zero, a count next to it.
 */
fun main() {
    System.setProperty("apple.awt.application.name", "Binkline")
    System.setProperty("apple.awt.enableTemplateImages", "true")   // bunny adapts to light/dark menu bar
    RestoreLinks.install()
    AppDir.migrate(Paths.get(System.getProperty("user.home")))
    // These properties are set before app() starts Compose.
    System.setProperty("compose.layers.type", "WINDOW")
    app()
}

private fun app() {
    application {
        // Prefs are loaded once per application, and TerminalSettings.current is set from the same
        // loaded value before any window reads it.
        val prefs = remember { mutableStateOf(PrefsStore.load().also { TerminalSettings.current = it }) }
        val hosts = remember { HostRegistry() }
        val windows = remember { WorkspaceWindows(hosts) }
        val sustainedRebounds by remember {
            // Each emission is turned into a set before sustainedBy filters it, and collectAsState
            // shows an empty set until the first value arrives.
            hosts.rebounded.map { it.toSet() }.sustainedBy(RESTORE_SETTLE_MS)
        }
            .collectAsState(initial = emptySet())
        // Finish alerts and rebound clicks, both for the lifetime of the app.
        LaunchedEffect(hosts) {
            // The two launched collectors are children of this scope, and the last collect runs in
            // the effect's own coroutine, so all three stay active until the effect is cancelled.
            coroutineScope {
                launch { hosts.events.collect { AgentFinish.onFinished(it.pane, it.finish, it.lifetimeMs) } }
                // An agent that starts waiting is announced while alerts are unlocked and it still asks.
                launch {
                    hosts.arrivals.collect { w ->
                        if (ProGate.decide(ProGate.locked(), ProFeature.ALERTS) == ProGate.Decision.Run) {
                            // The inbox check and the notification run on the IO dispatcher, off
                            // the UI thread, and are skipped when the alerts feature is not
                            // allowed to run.
                            withContext(Dispatchers.IO) { if (Inbox.stillAsks(w)) notifyWaiting(w) }
                        }
                    }
                }
                hosts.rebounds.collect { (host, name) -> windows.open(host, name) }
            }
        }
        // This is recomputed on every recomposition: unseen bells per host, plus the waiting
        // agents.
        var count = 0
        for ((h, st) in hosts.snapshot) {
            // Each host's focus state is passed in, so unseenBellCount can take an open, focused
            // window into account.
            count += unseenBellCount(h.id, st, windows.isFocused(h))
        }
        count += waitingCount(hosts.snapshot)
        // The icon and the number are rendered as one template image.
        val tray = rememberTrayState()
        val trayClicks = remember { installTrayClicks() }

        val saved = prefs.value.window
        val windowState = rememberWindowState(
            position = saved?.let { WindowPosition(it.x.dp, it.y.dp) } ?: WindowPosition.PlatformDefault,
            width = saved?.width?.dp ?: 1180.dp, height = saved?.height?.dp ?: 760.dp,
        )
        // Closing the window hides it; Open shows it again.
        var visible by remember { mutableStateOf(true) }

        // In the menu, the sync age is shown in whole minutes and never below one: 90 seconds
        // since the last poll gives "1m", 150 seconds gives "2m".
        Tray(
            icon = BitmapPainter(trayImage(count).toComposeImageBitmap()),
            state = tray,
            menu = {
                val lastSync = hosts.lastPollMs.collectAsState().value
                val stale = now() - lastSync > STALE_MS
                Item(if (stale) "⚠ Synced ${((now() - lastSync) / 60_000).coerceAtLeast(1)}m ago" else "Synced", enabled = false, onClick = {})
                Separator()
                Item("Open", onClick = { visible = true; windowState.isMinimized = false })
                Item("Hide", onClick = { windowState.isMinimized = true })
                Item("Quit", onClick = ::exitApplication)
            },
            onAction = {},
        )

        // This runs on every recomposition, not once.
        windows.install(LocalActions)

        val files = remember { FilesController() }
        // The effect is keyed on the remembered controller, so background() starts once and is
        // cancelled when the application composition ends.
        LaunchedEffect(files) { files.background() }

        // undecorated removes the native title bar and frame, and onCloseRequest only flips
        // visibility, so the window state survives a close.
        Window(
            onCloseRequest = { visible = false },
            visible = visible,
            title = "Binkline",
            icon = BitmapPainter(Icon.image(256).toComposeImageBitmap()),
            state = windowState,
            undecorated = true,
        ) {
            AppWindow(
                hosts, windows, files, rebounded = sustainedRebounds, onQuit = ::exitApplication,
                dockHidden = trayClicks.dockHidden, prefs = prefs,
            )
        }
    }
}

// Monochrome template art for the menu bar: the bunny, followed by the
// count when it is above zero.
private fun trayImage(count: Int): BufferedImage {
    // The leading space keeps the number clear of the bunny, and a count of zero or below draws
    // only the bunny.
    val text = if (count > 0) " $count" else ""
    val font = Font("Helvetica Neue", Font.BOLD, 30)
    val probe = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
    // A throwaway 1x1 graphics object measures the text, and 4 pixels of padding are added; empty
    // text adds no width.
    val textWidth = if (text.isEmpty()) 0 else probe.getFontMetrics(font).stringWidth(text) + 4
    probe.dispose()
    return BufferedImage(44 + textWidth, 44, BufferedImage.TYPE_INT_ARGB).also { img ->
        img.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            color = Color.BLACK
            // Translate comes before scale, so a bunny point (x, y) lands at (0.56x − 6, 0.56y −
            // 4.32) inside the 44-pixel square.
            translate(-6.0000000000000036, -4.320000000000004)
            scale(0.56, 0.56)
            fill(Icon.bunny())
            dispose()
        }
        if (text.isNotEmpty()) {
            img.createGraphics().apply {
                setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                this.font = font
                color = Color.BLACK
                // The text starts at x = 44, just past the bunny's square, with its baseline at y
                // = 33.
                drawString(text, 44, 33)
                dispose()
            }
        }
    }
}
