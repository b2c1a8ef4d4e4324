package com.lorrotor.hopshell.desktop

import androidx.compose.ui.focus.FocusRequester

// Focus the name dialog's field once it opens.
internal suspend fun nameDialogFocusEffect(focus: FocusRequester) {
    // Throws if the requester is not yet attached to a focusable element.
    focus.requestFocus()
}
