package com.lorrotor.hopshell.desktop

// Requests a link code for this machine.
internal suspend fun linkStepStart(): Result<LinkCode> {
    val link = ProNow.link
    val start = link::linkStart
    // The Result from linkStart is passed back to the caller unchanged.
    return start()
}
