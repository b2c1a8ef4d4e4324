/*
 * Captures a debug snapshot of the desktop window, but only when HOPSHELL_SNAPSHOT is set. After a
 * fixed pause it may switch the page from HOPSHELL_PAGE, then renders the UI offscreen into an
 * image and paints the selected tab's Swing widget on top. It passes that image, plus a text dump
 * of tabs, error, waiting items and per-host state, to writeImage on the IO dispatcher.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.FrameWindowScope
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun snapshotOnLaunch(
    window: FrameWindowScope,
    tabs: SnapshotStateList<Tab>,
    hosts: SnapshotStateList<Host>,
    pageState: MutableState<Page?>,
    ui: @Composable (content: @Composable () -> Unit) -> Unit,
    selectedState: MutableState<Tab?>,
    errorState: MutableState<String?>,
    states: SnapshotStateMap<String, HostState>,
) {
    // The variable's value is the output handed to writeImage; when unset, nothing is delayed or
    // rendered.
    val out = System.getenv("HOPSHELL_SNAPSHOT") ?: return
    delay(8000)
    System.getenv("HOPSHELL_PAGE")?.let { name ->
        runCatching { Page.valueOf(name) }.getOrNull()?.let { pageState.value = it }
    }
    val pane = window.window.contentPane
    val width = pane.width
    // Height never drops below 1500 px: a 900 px tall pane still yields a 1500 px tall image.
    val height = maxOf(pane.height, 1500)
    val scene = ImageComposeScene(width, height, content = { CompositionLocalProvider(LocalOffscreen provides true) { ui { } } })
    val image = scene.render().toComposeImageBitmap().toAwtImage()
    scene.close()
    // With no page shown, paint the selected tab's terminal widget into the image
    // at its position within the content pane.
    if (pageState.value == null) {
        selectedState.value?.widget?.let { widget ->
            val target = SwingUtilities.convertPoint(widget, 0, 0, pane)
            val g = image.createGraphics()
            g.translate(target.x, target.y)
            widget.paint(g)
            g.dispose()
        }
    }

    // A host with no entry in states prints null for connected and note and lists no workspaces.
    fun hostSummary(h: Host): CharSequence =
        "[${h.title}] connected=${states[h.id]?.connected} note=${states[h.id]?.note}\n" +
            (states[h.id]?.workspaces ?: emptyList()).joinToString("\n") {
                "  ${it.session.name}: ${it.agents.map { a -> a.status }}"
            }
    val tabTitles = tabs.map { it.title }
    val error = errorState.value
    val waiting = hosts.flatMap { h -> waitingOn(h, states[h.id]).map { "${it.label} @ ${it.where}" } }
    val state = "tabs=$tabTitles error=$error\nwaiting=$waiting\n" + hosts.joinToString("\n", transform = ::hostSummary)
    // Only the writing runs on Dispatchers.IO; the rendering above stays on the caller's context.
    withContext(Dispatchers.IO) { writeImage(image, out, state) }
}
