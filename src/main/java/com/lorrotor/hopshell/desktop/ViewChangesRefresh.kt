package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Triggers a refresh of the diff. */
private class ViewChangesRefresh(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val load: () -> DiffParser.Result,
    private val result: MutableState<DiffParser.Result?>,
) {
    /**
     * The busy, error and result states are updated by refresh; this only binds them with the
     * scope and loader.
     */
    suspend operator fun invoke() =
        refresh(scope, busy, error, load, result)
}
