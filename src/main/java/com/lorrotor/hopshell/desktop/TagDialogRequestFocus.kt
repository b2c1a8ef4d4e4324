package com.lorrotor.hopshell.desktop

import androidx.compose.ui.focus.FocusRequester

/** Put the cursor in the box. */
internal suspend fun tagDialogRequestFocus(focus: FocusRequester) {
    // The box holding this requester must be composed first, or this throws.
    focus.requestFocus()
}
