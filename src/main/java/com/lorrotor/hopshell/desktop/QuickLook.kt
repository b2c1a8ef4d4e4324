/*
 * Opens a file preview in an external process, keeping at most one running; both methods are
 * synchronized on the object.
 */
package com.lorrotor.hopshell.desktop

import java.io.File

object QuickLook {
    /**
     * Prefers an executable binkline-preview beside the packaged app; if absent, command falls
     * back to qlmanage -p.
     */
    private val helper: String? by lazy {
        System.getProperty("jpackage.app-path")
            ?.let { File(it).resolveSibling("binkline-preview") }
            ?.takeIf { it.canExecute() }
            ?.path
    }
    private var running: Process? = null

    fun command(file: String, helper: String? = QuickLook.helper): List<String> =
        helper?.let { listOf(it, file) } ?: listOf("/usr/bin/qlmanage", "-p", file)

    @Synchronized
    fun close() {
        running?.destroy()
        running = null
    }

    @Synchronized
    fun show(file: String) {
        // The old preview is destroyed first; a failed start leaves running null.
        running?.destroy()
        running = runCatching {
            ProcessBuilder(command(file))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        }.getOrNull()
    }
}
