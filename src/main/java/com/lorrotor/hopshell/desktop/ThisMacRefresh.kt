package com.lorrotor.hopshell.desktop

// Reloads the Pro status for this Mac.
internal suspend fun thisMacRefresh() {
    val refresh = ProNow::refresh
    // This runs on the caller's dispatcher, with no thread switch here.
    refresh()
}
