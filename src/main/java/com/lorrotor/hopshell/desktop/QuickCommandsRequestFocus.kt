package com.lorrotor.hopshell.desktop

import androidx.compose.ui.focus.FocusRequester

/** Put the keyboard focus on the dialog's field. */
internal suspend fun quickCommandsRequestFocus(focus: FocusRequester) {
    // The field holding this requester must be composed first, or requestFocus throws.
    focus.requestFocus()
}
