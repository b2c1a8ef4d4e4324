/*
 * Reloads the parsed diff from a launched coroutine on the IO dispatcher and publishes the outcome
 * into Compose state; the wrapper class only forwards its stored arguments to the top-level
 * function.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Triggers a refresh of the diff. */
private class ViewChangesRefresh(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val load: () -> DiffParser.Result,
    private val result: MutableState<DiffParser.Result?>,
) {
    suspend operator fun invoke() =
        refresh(scope, busy, error, load, result)
}

/** Reads the changes again with [load] off the UI thread, into [result] or, when it fails, [error]. */
fun refresh(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    load: () -> DiffParser.Result,
    result: MutableState<DiffParser.Result?>,
) {
    // The busy flag drops a refresh requested while one is still running.
    if (busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
        val r = withContext(Dispatchers.IO) { runCatching { load() } }
        r.onSuccess { result.value = it }.onFailure {
            error.value = it.message ?: "Could not read the changes."
            // Clearing result on failure keeps the old diff from showing beside the error.
            result.value = null
        }
        busy.value = false
    }
}
