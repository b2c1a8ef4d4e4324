/*
 * Uploads a local file to a remote folder through the SFTP client and reports progress and replace
 * prompts to the Compose UI on the Swing thread. Each callback first checks that the host, epoch
 * and transfer number still match and the ticket isn't cancelled, so an outdated upload leaves the
 * view alone. Errors come back as a failed Result.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import java.util.IdentityHashMap
import java.util.concurrent.CompletableFuture
import javax.swing.SwingUtilities

internal fun uploadAndReport(
    client: SftpClient,
    dir: String,
    file: File,
    ticket: Long,
    host: SshHost,
    epoch: Int,
    transferEpochs: IdentityHashMap<SshHost, Int>,
    transfer: Int,
    hosts: SnapshotStateList<Host>,
    fileEpochs: IdentityHashMap<SshHost, Int>,
    fileViews: SnapshotStateMap<String, FilesView>,
    replacements: IdentityHashMap<SshHost, CompletableFuture<Boolean>>,
    states: SnapshotStateMap<String, HostState>,
    quitting: MutableState<Boolean>,
): Result<Unit> {
    return runCatching {
        client.upload(
            dir,
            file,
            ticket,
            { percent ->
                SwingUtilities.invokeLater {
                    // The check runs later on the UI thread, so it sees the state at that moment,
                    // not when the percent was reported.
                    if (
                        current(hosts, fileEpochs, quitting, host, epoch) &&
                        transferEpochs[host] == transfer && !client.cancelled(ticket)
                    ) {
                        updateFiles(fileViews, host) { it.copy(percent = percent) }
                    }
                }
            },
            { name ->
                // Asks on the UI thread whether to replace the file and blocks until answered.
                val answer = CompletableFuture<Boolean>()
                SwingUtilities.invokeLater {
                    if (
                        current(hosts, fileEpochs, quitting, host, epoch) &&
                        transferEpochs[host] == transfer &&
                        connected(hosts, states, host) && !client.cancelled(ticket)
                    ) {
                        // The stored future lets the UI's answer unblock the upload thread, and
                        // setting the name in the view raises the question.
                        replacements[host] = answer
                        updateFiles(fileViews, host) { it.copy(replace = name) }
                    } else {
                        // A stale, disconnected or cancelled upload answers no, so the worker
                        // doesn't wait on a prompt nobody sees.
                        answer.complete(false)
                    }
                }
                answer.get()
            },
        )
    }
}
