package com.lorrotor.hopshell.desktop

import kotlinx.coroutines.awaitCancellation

/** The Files page's state and transfers, one SFTP client per host. */
class FilesController {
    /** Runs for the app's lifetime. */
    suspend fun background() {
        awaitCancellation()
    }
}
