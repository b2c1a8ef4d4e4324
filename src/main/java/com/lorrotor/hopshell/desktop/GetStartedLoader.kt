/*
 * Runs the AiAsk.cliProbeCommand command on the local host off the UI thread, treating any
 * exception or missing output as empty text, and stores GetStarted.probe's result in found.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadGetStartedFound(found: MutableState<Set<String>?>) {
    found.value = withContext(Dispatchers.IO) {
        val out = runCatching { LocalHost.exec(AiAsk.cliProbeCommand(), 15) }.getOrNull()?.stdout ?: ""
        GetStarted.probe(out)
    }
}
