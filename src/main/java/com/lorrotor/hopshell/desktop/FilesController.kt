/*
 * Keeps each SSH host's Files view and runs its listings, downloads and uploads on the window's UI
 * scope, with the SFTP work on the IO dispatcher. Each asynchronous result is checked against
 * per-host counters before it touches the view: fileEpochs guards the host as a whole,
 * browseEpochs lets only the newest listing land, and transferEpochs lets only the current
 * transfer end. start and finish bracket each transfer so a host view runs one at a time, while
 * cancel and answerReplace settle it early. attach must run before show, browse or any transfer,
 * since they read the registry and scope it sets.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import java.util.IdentityHashMap
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Files page's state and transfers, one SFTP client per host. Its maps are written on the UI
 * thread only; [attach] hands it the hosts and the window's UI scope.
 */
class FilesController(private val downloads: File = File(System.getProperty("user.home"), "Downloads")) {
    /** The host the Files page shows. */
    var host by mutableStateOf<SshHost?>(null)
    /**
     * Views are keyed by host id, while the IdentityHashMaps below are keyed by object identity,
     * so two SshHost objects with one id share a view but not a client or counters.
     */
    val fileViews = mutableStateMapOf<String, FilesView>()

    /** The last download, which Show in Finder reveals. */
    var saved by mutableStateOf<File?>(null)
    /**
     * A result counts only while this still holds the value read when its work started; see
     * current.
     */
    val fileEpochs = IdentityHashMap<SshHost, Int>()
    /**
     * Bumped by every list call, so an older listing that finishes after a newer one is dropped.
     */
    val browseEpochs = IdentityHashMap<SshHost, Int>()
    /**
     * Bumped by start and cancel; for example start hands out 3, cancel makes it 4, and the late
     * result of transfer 3 then leaves the view alone.
     */
    val transferEpochs = IdentityHashMap<SshHost, Int>()
    val fileClients = IdentityHashMap<SshHost, SftpClient>()
    /**
     * The pending replace question per host; answerReplace and cancel complete and remove it,
     * finish only removes it.
     */
    val replacements = IdentityHashMap<SshHost, CompletableFuture<Boolean>>()

    private lateinit var registry: HostRegistry
    private lateinit var scope: CoroutineScope

    /**
     * registry and scope are lateinit, so reading them before this call throws.
     */
    fun attach(registry: HostRegistry, scope: CoroutineScope) {
        this.registry = registry
        this.scope = scope
    }

    /** Runs for the app's lifetime; at its end stops every transfer and saves what waits to be saved. */
    suspend fun background() {
        try {
            // Suspends until the calling coroutine is cancelled, which makes the finally block the
            // shutdown path.
            awaitCancellation()
        } finally {
            fileClients.values.forEach { it.cancel() }
            // Completing with false answers any open replace question as Keep.
            replacements.values.forEach { it.complete(false) }
            QuickLook.close()
            Notes.saveDrafts()
        }
    }

    /**
     * One client per host object, made on first use and reused after.
     */
    fun client(host: SshHost): SftpClient = fileClients.getOrPut(host) { SftpClient(host, downloads) }

    private fun view(host: SshHost): FilesView = fileViews.getOrPut(host.id) { FilesView() }

    fun show(host: SshHost) {
        this.host = host
        // A view with no path yet lists with null, which the failure text treats as the home
        // folder.
        list(host, view(host).path)
    }

    /** Opens [entry], a folder in [dir]; ".." goes up. */
    fun browse(host: SshHost, dir: String, entry: Sftp.Entry) =
        list(host, if (entry.name == "..") dir.trimEnd('/').substringBeforeLast('/').ifEmpty { "/" } else Sftp.join(dir, entry.name))

    private fun list(host: SshHost, path: String?) {
        // The epoch and the new browse number are captured before launching, so the check after
        // the IO call compares against them.
        val epoch = fileEpochs.getOrPut(host) { 0 }
        val browse = (browseEpochs[host] ?: 0) + 1
        browseEpochs[host] = browse
        val client = client(host)
        // Makes sure the view exists, since updateFiles changes only views that are already there.
        view(host)
        scope.launch {
            val r = withContext(Dispatchers.IO) { listSftpDir(path, client) }
            // Drops the result when the app is quitting, the host was removed, its epoch changed,
            // or a newer listing started.
            if (!current(registry.hosts, fileEpochs, registry.quitting, host, epoch) || browseEpochs[host] != browse) return@launch
            // On success the listing's own path replaces the requested one and the failure clears;
            // on failure the old entries stay and only the message changes.
            updateFiles(fileViews, host) { v ->
                r.fold({ v.copy(path = it.first, entries = it.second, failed = null) }, { v.copy(failed = it.message ?: "Could not open ${path ?: "the home folder"}") })
            }
        }
    }

    fun download(host: SshHost, entry: Sftp.Entry) {
        // Does nothing while the host has no view or its path is still unknown.
        downloadIn(host, fileViews[host.id]?.path ?: return, entry)
    }

    fun downloadIn(host: SshHost, dir: String, entry: Sftp.Entry) {
        // start returns null while a transfer runs, so a second download is ignored.
        val (client, epoch, transfer) = start(host, entry.name) ?: return
        val ticket = client.ticket()
        scope.launch {
            val r = withContext(Dispatchers.IO) {
                // Creates the local folder if it is missing before the transfer writes into it.
                downloads.mkdirs()
                downloadFile(client, dir, entry, ticket, host, epoch, transferEpochs, transfer, registry.hosts, fileEpochs, registry.quitting, fileViews)
            }
            r.onSuccess { saved = it }
            finish(host, epoch, transfer, r)
        }
    }

    fun upload(host: SshHost, path: String) {
        // The upload goes into the folder the view shows; without a path nothing happens.
        val dir = fileViews[host.id]?.path ?: return
        val file = File(path)
        val (client, epoch, transfer) = start(host, file.name) ?: return
        val ticket = client.ticket()
        scope.launch {
            val r = withContext(Dispatchers.IO) {
                uploadAndReport(client, dir, file, ticket, host, epoch, transferEpochs, transfer, registry.hosts, fileEpochs, fileViews, replacements, registry.states, registry.quitting)
            }
            // Re-lists only when the transfer was still current, succeeded, and the view still
            // shows the folder it uploaded into.
            if (finish(host, epoch, transfer, r) && r.isSuccess && fileViews[host.id]?.path == dir) list(host, dir)
        }
    }

    /** Marks a new transfer of [name] in the host's view; null while one runs already. */
    private fun start(host: SshHost, name: String): Triple<SftpClient, Int, Int>? {
        // One transfer per host view; view(host) also creates the view the next update needs.
        if (view(host).transfer != null) return null
        val transfer = (transferEpochs[host] ?: 0) + 1
        transferEpochs[host] = transfer
        // Clears the percent, any replace question and the last failure for the new transfer.
        updateFiles(fileViews, host) { it.copy(transfer = name, percent = 0, replace = null, failed = null) }
        return Triple(client(host), fileEpochs.getOrPut(host) { 0 }, transfer)
    }

    /** Ends the transfer in the view, unless it was superseded; true when it was still current. */
    private fun finish(host: SshHost, epoch: Int, transfer: Int, r: Result<*>): Boolean {
        // The same guard as listings, plus the transfer number.
        if (!current(registry.hosts, fileEpochs, registry.quitting, host, epoch) || transferEpochs[host] != transfer) return false
        replacements.remove(host)
        updateFiles(fileViews, host) {
            // A success leaves failed null; a failure without a message gets a fixed text.
            it.copy(transfer = null, percent = 0, replace = null, failed = r.exceptionOrNull()?.let { e -> e.message ?: "The transfer failed" })
        }
        return true
    }

    fun cancel(host: SshHost) {
        // Bumping the number makes the running job's finish return false, so it cannot overwrite
        // the cleared view.
        fileClients[host]?.cancel()
        transferEpochs[host] = (transferEpochs[host] ?: 0) + 1
        replacements.remove(host)?.complete(false)
        updateFiles(fileViews, host) { it.copy(transfer = null, percent = 0, replace = null) }
    }

    fun answerReplace(host: SshHost, replace: Boolean) {
        // Removing before completing means a second answer finds nothing to complete.
        replacements.remove(host)?.complete(replace)
        updateFiles(fileViews, host) { it.copy(replace = null) }
    }

    fun finder() {
        saved?.let { reveal(it.path) }
    }
}

/** Shows [path] in the Finder. */
fun reveal(path: String) {
    // A failure to start the process is swallowed, and its exit is not awaited.
    runCatching { ProcessBuilder("/usr/bin/open", "-R", path).start() }
}

/** Whether a Files-page result for [host] from [epoch] still counts. */
fun current(hosts: SnapshotStateList<Host>, fileEpochs: IdentityHashMap<SshHost, Int>, quitting: MutableState<Boolean>, host: SshHost, epoch: Int): Boolean =
    !quitting.value && host in hosts && fileEpochs[host] == epoch

/** Changes the host's Files view, if it has one. */
fun updateFiles(fileViews: SnapshotStateMap<String, FilesView>, host: SshHost, change: (FilesView) -> FilesView) {
    // A host without a view is left without one.
    fileViews[host.id]?.let { fileViews[host.id] = change(it) }
}

/**
 * False when the host was removed or has no state yet.
 */
fun connected(hosts: SnapshotStateList<Host>, states: SnapshotStateMap<String, HostState>, host: SshHost): Boolean =
    host in hosts && states[host.id]?.connected == true
