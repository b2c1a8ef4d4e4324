package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.DisposableEffectResult

/** The screen of the pane whose agent row is under the pointer. */
data class PanePreview(val key: String, val screen: String)

/**
 * Compose calls dispose when the effect leaves composition or its keys change.
 */
internal class PreviewClearEffect(
    private val preview: (PanePreview?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Clear the preview when leaving.
        preview(null)
    }
}
