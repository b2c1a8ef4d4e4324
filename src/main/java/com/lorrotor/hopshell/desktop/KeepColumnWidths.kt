/*
 * Callable object that saves the UI state and both column widths by delegating to keepAppUiState.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState

internal class KeepColumnWidths(
    private val savePrefs: (Prefs) -> Unit,
    private val state: UiState,
    private val left: MutableState<Float>,
    private val right: MutableState<Float>,
) : () -> Unit {
    override fun invoke() = keepAppUiState(savePrefs, state, left, right)
}
