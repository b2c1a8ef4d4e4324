/*
 * Suspending effect body that hands focus to the given FocusRequester's target.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.ui.focus.FocusRequester

internal suspend fun aiSectionFocusEffect(focus: FocusRequester) {
    focus.requestFocus()
}
