package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sends the restore e-mail off the main thread, then moves on or shows the error.
internal suspend fun restoreEmailSubmit(
    next: () -> Unit,
    email: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    val email1 = email
    // Runs on the IO dispatcher so the caller's thread isn't blocked.
    val result = withContext(Dispatchers.IO) { restoreEmailStart(email1) }
    val busy1 = busy
    // Cleared before branching, so success and error both re-enable the form.
    busy1.value = false
    if (result == null) {
        val email2 = email
        email2.value = ""
        next()
    } else {
        val error1 = error
        error1.value = result
    }
}
