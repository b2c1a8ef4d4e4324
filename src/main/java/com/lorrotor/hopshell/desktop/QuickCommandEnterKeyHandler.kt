/*
 * Chooses the first matching quick command when Enter goes down, passing confirms = false to
 * quickCommandsDialogChoose.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

internal class QuickCommandEnterKeyHandler(
    private val matches: List<QuickCommand>,
    private val send: (String, Boolean) -> Unit,
    private val choice: MutableState<Pair<QuickCommand, Boolean>?>,
    private val confirming: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only an Enter key-down is handled; key-up and every other key return false so they pass
        // on to other handlers.
        if (e.type != KeyEventType.KeyDown || e.key != Key.Enter) return false
        matches.firstOrNull()?.let { quickCommandsDialogChoose(send, choice, confirming, it, confirms = false) }
        // Enter is consumed even when nothing matches, so it goes no further.
        return true
    }
}
