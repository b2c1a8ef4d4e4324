/*
 * Downloads one SFTP entry to a local File and pushes percent updates into the host's files view
 * on the Swing thread while the transfer is still current.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import java.io.File
import java.util.IdentityHashMap

import javax.swing.SwingUtilities

/**
 * Any exception from the download is captured in the returned Result instead of being thrown.
 */
internal suspend fun downloadFile(
    client: SftpClient, dir: String, entry: Sftp.Entry, ticket: Long,
    host: SshHost, epoch: Int,
    transferEpochs: IdentityHashMap<SshHost, Int>,
    transfer: Int,
    hosts: SnapshotStateList<Host>,
    fileEpochs: IdentityHashMap<SshHost, Int>,
    quitting: MutableState<Boolean>,
    fileViews: SnapshotStateMap<String, FilesView>,
): Result<File> = runCatching {
    client.download(dir, entry, ticket) { pct ->
        // Progress is applied on the EDT, and only while this transfer is still the current one
        SwingUtilities.invokeLater {
            if (!current(hosts, fileEpochs, quitting, host, epoch)) return@invokeLater
            // Starting a newer transfer for the same host changes its transferEpochs value, so
            // this transfer's late callbacks stop updating percent.
            if (transferEpochs[host] != transfer) return@invokeLater
            if (client.cancelled(ticket)) return@invokeLater
            updateFiles(fileViews, host) { it.copy(percent = pct) }
        }
    }
}
