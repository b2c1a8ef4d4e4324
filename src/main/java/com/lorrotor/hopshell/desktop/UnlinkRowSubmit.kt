package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Unlinks off the main thread, then drops back to the free tier or shows an error.
internal suspend fun unlinkRowSubmit(busy: MutableState<Boolean>, error: MutableState<String>) {
    val ok = withContext(Dispatchers.IO) { unlinkRowOk() }
    val busy1 = busy
    // Cleared first, so both outcomes re-enable the row.
    busy1.value = false
    if (ok) {
        // Status and info are reset locally instead of being reloaded by refresh.
        ProNow.status = ProStatus(ProState.FREE)
        ProNow.info = null
    } else {
        val error2 = error
        error2.value =
            "This Mac is still linked: Example Corp couldn't be reached, or the Keychain is locked. Try again."
    }
}
