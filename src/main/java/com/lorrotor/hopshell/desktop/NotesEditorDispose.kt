/*
 * Disposal hook that compares the editor text with the last saved copy and, on a difference,
 * writes it through saveNotesEditor with the host, workspace, key, saved and failed states.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Save on the way out if the text changed.
internal class NotesEditorDispose(
    private val text: MutableState<String>,
    private val saved: MutableState<String>,
    private val hostId: String?,
    private val workspace: String?,
    private val key: String,
    private val failed: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Edits that restore the saved string compare equal, so no write happens.
        if (text.value != saved.value) {
            saveNotesEditor(text, hostId, workspace, key, saved, failed)
        }
    }
}
