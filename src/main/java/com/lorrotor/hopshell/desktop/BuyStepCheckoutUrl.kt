package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import java.net.URI

// Starts checkout and returns the URL to open.
internal suspend fun buyStepCheckoutUrl(confirmed: MutableState<Boolean>): Result<URI> {
    val link = ProNow.link
    val start = link::checkoutStart
    // The flag is read once here, so later changes don't affect this checkout.
    val buyFlag = confirmed.value
    return start(buyFlag)
}
