package com.lorrotor.hopshell.desktop

import java.net.URI

// Opens the checkout URL in the browser, capturing any failure in the result.
internal suspend fun buyStepOpenUrl(url: URI): Result<Unit> {
    val open: (URI) -> Unit = ProNow.browse
    // runCatching turns any exception from the browser call into a failure Result.
    return runCatching { open(url) }
}
