package com.lorrotor.hopshell.desktop

/** A link code and the time it expires. */
data class LinkCode(val code: String, val expiresAt: Long) {
    /**
     * `ABCD1234` shows as `ABCD-1234`; a code under four characters leaves a trailing dash.
     */
    val shown get() = "${code.take(4)}-${code.drop(4)}"
}
