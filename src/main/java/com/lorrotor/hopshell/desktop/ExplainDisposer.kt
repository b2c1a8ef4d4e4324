package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

/** Cancels the running job, if any, and the context gather when the popup closes. */
class ExplainDisposer(
    private val context: Deferred<Pair<TmuxProtocol.TmuxPaneTarget?, String?>>,
    private val job: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null job is skipped; the context gather is cancelled either way, so nothing outlives
        // the popup.
        job.value?.cancel()
        context.cancel()
    }
}
