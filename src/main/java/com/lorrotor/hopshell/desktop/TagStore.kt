package com.lorrotor.hopshell.desktop

import java.io.File

/** Workspace tag persistence in `tags.properties` under the app directory. Encoding and
 *  decoding are done by [WorkspaceTags]. */
object TagStore {
    private fun file(): File = File(AppDir.path(), "tags.properties")

    /**
     * A missing or unreadable file decodes from null rather than throwing.
     */
    fun load(): WorkspaceTags.State = WorkspaceTags.decode(file().takeIf { it.isFile }?.let { runCatching { it.readText() }.getOrNull() })

    fun save(state: WorkspaceTags.State) = writeWhole(file(), WorkspaceTags.encode(state))
}
