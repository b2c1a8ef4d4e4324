package com.lorrotor.hopshell.desktop

// Unlinks this Mac; true when it succeeded.
internal suspend fun unlinkRowOk(): Boolean {
    val link = ProNow.link
    val unlink = link::unlink
    // Only a boolean comes back, so the reason for a failure isn't available here.
    return unlink()
}
