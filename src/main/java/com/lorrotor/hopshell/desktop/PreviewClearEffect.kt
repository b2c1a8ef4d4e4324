package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * Compose calls dispose when the effect leaves composition or its keys change.
 */
private class PreviewClearEffect(
    private val preview: (PanePreview?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Clear the preview when leaving.
        preview(null)
    }
}
