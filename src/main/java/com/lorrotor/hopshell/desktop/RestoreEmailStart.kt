package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState

// Starts a restore for the entered e-mail; returns an error message, or null on success.
internal suspend fun restoreEmailStart(email: MutableState<String>): String? {
    val link = ProNow.link
    val start = link::restoreStart
    // The e-mail text is passed as entered, with no trimming or checks.
    val restoreStart = email.value
    return start(restoreStart)
}
