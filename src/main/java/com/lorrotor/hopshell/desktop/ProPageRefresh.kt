package com.lorrotor.hopshell.desktop

// Reloads the Pro status when the Pro page opens.
internal suspend fun proPageRefresh() {
    val refresh = ProNow::refresh
    // This runs on the caller's dispatcher, with no thread switch here.
    refresh()
}
