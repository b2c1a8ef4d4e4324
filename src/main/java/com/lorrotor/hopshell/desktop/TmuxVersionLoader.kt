/*
 * Runs the tmux binary found at LocalHost.tmuxPath with -V off the UI thread and stores its
 * trimmed output, at most 40 characters. No path, an exception or a nonzero exit stores null.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadTmuxVersion(tmuxVersion: MutableState<String?>) {
    val version = withContext(Dispatchers.IO) {
        LocalHost.tmuxPath?.let { path ->
            // Single-quote the path for the shell, escaping embedded quotes.
            runCatching { LocalHost.exec("'${path.replace("'", "'\\''")}' -V", 5) }
                .getOrNull()
                ?.takeIf { it.exit == 0 }
                ?.stdout
                ?.trim()
                ?.take(40)
        }
    }
    tmuxVersion.value = version
}
