package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** "Insert command": hands the suggested command to [insert] for the pane from
 *  [context], off the main thread. [insert] returns null on success or an
 *  error message; the outcome goes to [note] or [problem]. */
suspend fun explainInsert(
    context: Deferred<Pair<TmuxProtocol.TmuxPaneTarget?, String?>>,
    insert: (String, TmuxProtocol.TmuxPaneTarget?) -> String?,
    command: AiAsk.Command,
    inserting: MutableState<Boolean>,
    note: MutableState<String?>,
    problem: MutableState<String?>,
) {
    val (pane, _) = context.await()
    val err = runInterruptible(Dispatchers.IO) {
        // A throw also becomes an error message, so the outcome always reaches note or problem; a
        // throw with no message suggests Copy instead.
        runCatching { insert(command.command, pane) }.getOrElse { it.message ?: "Insert failed. Use Copy." }
    }
    // Cleared only after insert returns, before the outcome is shown.
    inserting.value = false
    if (err == null) note.value = "Inserted. Check it, then press Enter in the terminal."
    else problem.value = err
}
