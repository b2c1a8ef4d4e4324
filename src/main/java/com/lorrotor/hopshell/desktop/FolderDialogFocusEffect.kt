package com.lorrotor.hopshell.desktop

import androidx.compose.ui.focus.FocusRequester

// Focus the folder dialog's field once it opens.
internal suspend fun folderDialogFocusEffect(focus: FocusRequester) {
    // Throws if the requester is not yet attached to a focusable element.
    focus.requestFocus()
}
