package com.lorrotor.hopshell.desktop

/** One finished-agent desktop paper: which pane finished, what it was called,
 * and when.  The [track] key mirrors [finishTrackKey]; [worked]
 * is the covered duration and [at] is the finish time. */
data class Finished(
    val host: Host,
    val pane: Agents.Pane,
    val label: String,
    val detail: String,
    val worked: Long,
    val at: Long,
) {
    /**
     * Computed on each read from host and pane, so it always equals finishTrackKey for them.
     */
    val track: String get() = finishTrackKey(host.id, pane)
}
