package com.lorrotor.hopshell.desktop

/** Session bell bookkeeping. */
object Bell {
    /** Next per-session count given a sample's seen/count. Seen → unchanged; unseen → +1, capped 99. */
    fun count(seen: Boolean, bells: Int): Int = if (seen) bells else (bells + 1).coerceAtMost(99)

    /** Whether to fire a notification: only when enabled, unseen, and at least 15 s after [last]. */
    fun shouldNotify(now: Long, last: Long?, notify: Boolean, seen: Boolean): Boolean =
        notify && !seen && (last == null || now - last >= 15_000)
}
