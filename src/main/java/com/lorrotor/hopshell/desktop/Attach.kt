package com.lorrotor.hopshell.desktop

import com.pty4j.PtyProcess

/** The outcome of trying to attach to a session. [Ok] carries the running process; [Refused] the
 *  reason attaching was refused. */
sealed class Attach {
    /**
     * client is optional and is null unless given.
     */
    data class Ok(val process: PtyProcess, val client: String? = null) : Attach()
    data class Refused(val reason: String) : Attach()
}
