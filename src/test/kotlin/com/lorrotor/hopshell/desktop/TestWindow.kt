package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.ApplicationScope
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.swing.Swing
import kotlin.test.AfterTest

/**
 * The main window's state and handlers as the app builds them, on a real host registry, with a settings
 * folder of its own and a Files page downloading into [downloads]. Tabs it opened and the tmux workspaces
 * named in [made] end after each test.
 */
abstract class TestWindow(name: String) {
    val dir: File = Files.createTempDirectory("binkline-$name").toFile().also { System.setProperty("hopshell.dir", it.path) }
    val downloads: File = Files.createTempDirectory("binkline-downloads").toFile()
    val registry = HostRegistry()
    val files = FilesController(downloads)
    fun newApp() = AppState(
        registry, WorkspaceWindows(registry), files,
        object : ApplicationScope { override fun exitApplication() = Unit },
        CoroutineScope(SupervisorJob() + Dispatchers.Swing), mutableStateOf(Prefs()),
    )
    val app = newApp()
    val actions = app.actions()
    val made = mutableListOf<String>()

    @AfterTest
    open fun cleanUp() {
        registry.quitting.value = true
        edt { app.tabs.toList().forEach(actions.close) }
        made.forEach { LocalHost.exec("tmux kill-session -t '=$it'") }
    }
}

fun until(what: String, ms: Long = 60_000, probe: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!probe()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(100) }
}

fun edt(run: () -> Unit) = SwingUtilities.invokeAndWait(run)
