/*
 * Holds the side panel's state for the tab it follows and fills it in by loading data for the
 * chosen view on background coroutines. follow() and browse() change which tab and directory are
 * shown. load() finds the tab's folder, then lists files, listening ports or git status on the IO
 * dispatcher. A sequence counter, together with the tab and browsed directory captured when a load
 * starts, lets each result be written back only if nothing changed meanwhile.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PanelController(
    private val scope: CoroutineScope,
    private val sftp: (SshHost) -> SftpClient,
    private val usable: (Tab) -> Boolean,
) {
    /**
     * Observable Compose state; every update replaces the whole PanelData instead of changing it
     * in place.
     */
    var data by mutableStateOf(PanelData())

    private var seq = 0

    fun follow(tab: Tab?) {
        if (data.tab === tab) return
        // Bumping seq makes any load still running for the previous tab fail current() and drop
        // its result; only the hidden setting carries over.
        seq++
        data = PanelData(tab = tab, hidden = data.hidden)
    }

    fun browse(dir: String?, view: PanelView) {
        // The old listing and error are cleared at once, so the previous directory's entries never
        // show under the new path.
        data = data.copy(browsed = dir, listing = null, listingErr = null)
        refresh(view)
    }

    fun refresh(view: PanelView) {
        scope.launch { load(view) }
    }

    suspend fun load(view: PanelView) {
        val tab = data.tab ?: return
        if (view == PanelView.AI || !usable(tab)) return
        // Each load takes a fresh number, so an earlier load finishing later is discarded even for
        // the same tab and directory.
        val s = ++seq
        // This holds the browsed dir at start, so a browse() during the load discards this result.
        val browsed = data.browsed
        // An SFTP client is only built for the FILES view on an SSH host whose destination Sftp
        // accepts; otherwise it is null and list() fails for SSH hosts.
        val sftp = (tab.host as? SshHost)?.takeIf {
            view == PanelView.FILES && !Sftp.unsupported(it.profile.destination)
        }?.let(sftp)
        if (view == PanelView.PORTS) {
            val result = withContext(Dispatchers.IO) { runCatching { ports(tab.host) } }
            if (current(s, tab, browsed)) {
                data = result.fold(
                    onSuccess = { data.copy(ports = it, portsErr = null) },
                    onFailure = { data.copy(ports = null, portsErr = it.message ?: "Can't list ports on this host.") },
                )
            }
            return
        }

        // Any failure to find the place becomes Place(null, null), which marks the panel
        // unfollowed instead of raising an error.
        val place = withContext(Dispatchers.IO) { runCatching { placeOf(tab) }.getOrDefault(Place(null, null)) }
        if (!current(s, tab, browsed)) return
        val folder = place.folder
        data = data.copy(
            folder = folder,
            shown = place.shown,
            unfollowed = folder == null,
            git = when {
                folder == null && view == PanelView.CHANGES -> GitView.Problem("Can't read this tab's folder.")
                // A git view from a different folder is dropped so stale status isn't shown; the
                // same folder keeps its last result until the reload below.
                folder != data.folder -> null
                else -> data.git
            },
        )
        if (view == PanelView.NOTES || view == PanelView.AGENTS) return
        // A browsed directory wins over the tab's folder; with neither, there is nothing to list.
        val dir = browsed ?: folder ?: return
        when (view) {
            PanelView.FILES -> {
                val result = withContext(Dispatchers.IO) { runCatching { list(tab.host, sftp, dir) } }
                if (!current(s, tab, browsed)) return
                data = result.fold(
                    onSuccess = { data.copy(listing = Listing(dir, it.second, it.first), listingErr = null) },
                    onFailure = {
                        val prev = data.listing
                        data.copy(listing = prev.takeIf { it?.sftpDir == it?.dir }, listingErr = it.message ?: "Could not open $dir")
                    },
                )
            }
            PanelView.CHANGES -> {
                val folder = folder ?: return
                val git = withContext(Dispatchers.IO) { git(tab.host, folder) }
                if (current(s, tab, browsed)) data = data.copy(git = git)
            }
            else -> Unit
        }
    }

    /**
     * A result counts as current only if no newer load or follow happened, the same tab and
     * browsed directory are still set, and the tab is still usable.
     */
    private fun current(s: Int, tab: Tab, browsed: String?) =
        seq == s && data.tab === tab && data.browsed == browsed && usable(tab)

    private fun list(host: Host, sftp: SftpClient?, dir: String): Pair<String, List<Sftp.Entry>> {
        if (host !is SshHost) return dir to listLocal(dir).sortedWith(order)
        checkNotNull(sftp) { "Files need an alias for this host in ~/.ssh/config" }
        return runCatching { sftp.list(dir) }.map { clean(dir, it) }.getOrElse { err ->
            if (!missing(err)) throw err
            // Resolve the real path through the shell and retry SFTP on its mapped form,
            // accepting it only if both list the same names.
            val real = host.exec(
                TmuxProtocol.shellNeutral(
                    "cd -- ${TmuxProtocol.shellQuote(dir)} && " +
                        "printf '%s\\n' ${PanelParse.REAL_MARK} \"\$(pwd -P)\" ${PanelParse.LS_MARK} && ls -1A"
                ),
                15,
            ).takeIf { it.exit == 0 }?.let { PanelParse.realListing(it.stdout) }
                ?: throw err
            val (target, names) = real
            // Every step of the fallback rethrows the first SFTP error, so the caller sees the
            // original message.
            val retry = PanelParse.synologySftp(target) ?: throw err
            val listed = clean(retry, runCatching { sftp.list(retry) }.getOrNull() ?: throw err)
            // The remapped path is accepted only if its entries name the same files that the
            // shell's ls -1A printed.
            if (!PanelParse.sameFolder(listed.second.map(Sftp.Entry::name), names)) throw err
            listed
        }
    }

    private fun ports(host: Host): List<ListeningPort> {
        if (host == LocalHost) {
            val r = runProcess(listOf(Ports.LOCAL_LSOF) + Ports.lsofArgs, LocalHost.childEnv(), 10)
            // lsof exits 1 with empty output when nothing is listening, which is read as an empty
            // list rather than a failure.
            check(r.exit == 0 || r.exit == 1 && r.stdout.isBlank()) { "Can't list ports on this Mac." }
            return Ports.parseLsof(r.stdout)
        }
        val r = host.exec(Ports.remoteCommand, 10)
        return checkNotNull(Ports.parseRemote(r.stdout)) { "Can't list ports on this host." }
    }

    private fun git(host: Host, folder: String): GitView =
        TmuxProtocol.gitStatusCommand(folder)?.let { gitView(host.exec(it, 10)) }
            ?: GitView.Problem("Not a git folder.")

    /**
     * Drops the "." and ".." entries and sorts the rest, pairing them with the path that was
     * actually listed.
     */
    private fun clean(path: String, entries: List<Sftp.Entry>) = entries
        .filter { it.name != "." && it.name != ".." }
        .sortedWith(order)
        .let { path to it }

    companion object {
        private const val GIT_TOP = "__BINKLINE_GIT_TOP__"
        private const val GIT_STATUS = "__BINKLINE_GIT_STATUS__"

        data class Place(val folder: String?, val shown: TmuxProtocol.TmuxGuard?)

        /**
         * Decides by message text only; a null throwable or message counts as not missing.
         */
        private fun missing(t: Throwable?) = t?.message?.let {
            "not found" in it || "No such file" in it
        } ?: false

        /**
         * Directories sort first, then names case-insensitively, with the exact name breaking
         * ties: a directory "b" and files "a" and "A" order as b, A, a.
         */
        val order: Comparator<Sftp.Entry> =
            compareBy<Sftp.Entry> { it.type != 'd' }.thenBy { it.name.lowercase() }.thenBy { it.name }

        fun placeOf(tab: Tab): Place = if (tab.guard == null) {
            Place(folderOf(tab), null)
        } else {
            // A guard that turns null between the check and this call ends with an empty Place.
            tab.client?.let { TmuxProtocol.clientFolderCommand(tab.guard ?: return Place(null, null), it) }
                ?.let { tab.host.exec(it).takeIf { e -> e.exit == 0 } }
                ?.let { parsePlace(it.stdout) }
                ?: Place(null, null)
        }

        /**
         * Each line is split as name|number|path, and the last valid line wins: "s|12|/home/x"
         * gives folder "/home/x" with guard ("s", 12). Lines with a relative path, control
         * characters or a non-numeric number are skipped.
         */
        fun parsePlace(out: String): Place? = out.lines().mapNotNull {
            val f = it.split('|', limit = 3)
            if (f.size != 3 || !f[2].startsWith("/") || f[2].any(Char::isISOControl)) return@mapNotNull null
            runCatching { TmuxProtocol.TmuxGuard(f[0], f[1].toLongOrNull() ?: return@mapNotNull null) }.getOrNull()
                ?.let { guard -> Place(f[2], guard) }
        }.lastOrNull()

        fun folderOf(tab: Tab): String? = when {
            tab.guard != null -> placeOf(tab).folder
            // Asks lsof for the cwd descriptor of the tab's shell process, using field output.
            tab.host === LocalHost -> PanelParse.lsofCwd(runProcess(listOf(Ports.LOCAL_LSOF, "-a", "-d", "cwd", "-p", tab.pty.pid().toString(), "-Fn"), LocalHost.childEnv(), 5).stdout)
            else -> tab.host.exec("printf '%s\\n' \"\$HOME\"").takeIf { it.exit == 0 }?.stdout
                ?.lines()?.lastOrNull { it.startsWith("/") && it.none(Char::isISOControl) }
        }

        /**
         * Local entries carry only a type and name; size is 0 and the third field is empty.
         */
        fun listLocal(dir: String): List<Sftp.Entry> =
            Files.newDirectoryStream(Paths.get(dir)).use { stream ->
                stream.map { Sftp.Entry(if (Files.isDirectory(it)) 'd' else '-', 0L, "", it.fileName.toString()) }
            }

        /**
         * The checks run in order, so explicit markers beat the stderr text and exit-code
         * fallbacks below them.
         */
        fun gitView(r: ExecResult): GitView = when {
            r.exit == 0 && r.stdout.lines().any { it == "__BINKLINE_GIT_NOT__" } -> GitView.Problem("Not a git folder.")
            r.exit == 0 && r.stdout.lines().any { it.startsWith("__BINKLINE_GIT_REFUSED__ ") } -> GitView.Problem(
                if (r.stdout.lines().any { it == "__BINKLINE_GIT_REFUSED__ 91" })
                    "A partial clone on git older than 2.46: Binkline did not read it."
                else
                    "This repo's git filter settings can't be switched off safely, so Binkline did not read it."
            )
            r.exit == 0 && "$GIT_TOP\n" in r.stdout && "\n$GIT_STATUS\n" in r.stdout -> {
                // The top-level path is the trimmed text between the two markers and must be
                // absolute to count as a repository.
                val top = r.stdout.substringAfter("$GIT_TOP\n").substringBefore("\n$GIT_STATUS\n").trim()
                if (top.startsWith("/")) GitView.Status(top, PanelParse.gitStatus(r.stdout.substringAfter("\n$GIT_STATUS\n")))
                else GitView.Problem("Not a git folder.")
            }
            "not a git repository" in r.stderr -> GitView.Problem("Not a git folder.")
            // Exit code 127 is the shell's "command not found".
            r.exit == 127 -> GitView.Problem("git is not installed here.")
            else -> GitView.Problem(r.stderr.lineSequence().firstOrNull { it.isNotBlank() }?.take(150) ?: "git could not read this folder.")
        }
    }
}
