/*
 * Raises a dialog window and asks for focus on it, either through a wrapper over a Compose dialog
 * scope or directly on an AWT window.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.ui.window.DialogWindowScope

private class FocusDialogWindow(
    private val dialogWindow: DialogWindowScope,
) {
    suspend operator fun invoke() {
        dialogWindow.window.toFront()
        dialogWindow.window.requestFocus()
    }
}

/** Raises [window] and asks for focus on it. */
suspend fun focusDialog(window: java.awt.Window) {
    window.toFront()
    window.requestFocus()
}
