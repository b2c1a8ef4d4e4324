/*
 * Drives the system sftp client as a child process to browse, download, review and upload files on
 * one SSH host. Every remote step funnels through run, which writes one batch of commands to
 * sftp's stdin, polls until it exits and returns exit code, stdout and stderr; batch and transfer
 * then turn a non-zero exit into a readable error. Cancellation is shared state: callers take a
 * ticket, cancel bumps the epoch and kills the tracked processes, and every step rechecks the
 * ticket. Download, readText and upload hold the exclusive flag, so only one runs at a time, while
 * listing calls run freely.
 */
package com.lorrotor.hopshell.desktop

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Files browsed and moved by driving the system sftp client in batch mode. */
class SftpClient(private val host: SshHost, private val downloads: File = File(System.getProperty("user.home"), "Downloads"), private val bandwidthKbps: Int? = null) {
    /**
     * A ticket is a snapshot of this counter, so one increment invalidates every outstanding
     * ticket at once.
     */
    private val epoch = AtomicLong()
    private val lock = AtomicBoolean(false)
    /**
     * Guarded by its own monitor; the same monitor makes cancel, process registration and the
     * final download link atomic with respect to each other.
     */
    private val processes = mutableSetOf<Process>()
    fun ticket(): Long = epoch.get()
    fun cancelled(ticket: Long): Boolean = epoch.get() != ticket
    fun cancel() = synchronized(processes) { epoch.incrementAndGet(); processes.forEach(Process::destroyForcibly) }
    fun busy(): Boolean = lock.get()
    /**
     * A null ticket means the caller opted out of cancellation, as home and list do.
     */
    private fun checkTicket(ticket: Long?) { if (ticket != null && cancelled(ticket)) throw IllegalStateException("Cancelled") }

    // A failed subsystem request, or a closed connection while the host is still
    // connected, means the server does not offer sftp.
    private fun failureMessage(result: ExecResult, path: String): String {
        // For example, stderr "remote open: Permission denied" on path /etc/x yields "Permission
        // denied: /etc/x"; unknown errors keep only the first line, cut to 150 characters.
        val stderr = result.stderr.trim()
        return when {
            stderr.contains("subsystem request failed", true) ||
                (stderr.startsWith("Connection closed") && host.isConnected()) ->
                "SFTP is not enabled on ${host.title}"
            stderr.contains("No such file", true) -> "No such file: $path"
            stderr.contains("Permission denied", true) -> "Permission denied: $path"
            else -> stderr.lineSequence().firstOrNull()?.take(150)?.takeIf(String::isNotBlank) ?: "SFTP failed"
        }
    }

    /** Runs one sftp batch, watching for cancellation and an optional timeout. */
    private fun run(
        line: String,
        ticket: Long?,
        timeoutSeconds: Long?,
        tick: (() -> Unit)? = null,
    ): ExecResult {
        checkTicket(ticket)
        check(host.isConnected()) { "Connect to browse" }
        checkTicket(ticket)
        // Output goes to files and is read only after exit, so sftp never has to wait on this
        // process draining a pipe.
        val out = privateTemp(".out")
        val err = privateTemp(".err")
        var p: Process? = null
        try {
            val args = host.sftpArgs().toMutableList()
            bandwidthKbps?.let { limit -> args.addAll(args.indexOf("--"), listOf("-l", "$limit")) }
            val child = ProcessBuilder(args).redirectOutput(out).redirectError(err).also { builder ->
                builder.environment().run { clear(); putAll(LocalHost.childEnv()) }
            }.start()
            p = child
            // Registering and then rechecking under the lock closes the race with cancel: a cancel
            // that landed just before registration is still seen, and one after it finds the
            // process in the set.
            if (ticket != null) synchronized(processes) { processes.add(child); if (cancelled(ticket)) child.destroyForcibly() }
            // Closing stdin ends the batch, so sftp exits after the last command.
            child.outputStream.use { it.write((line + "\n").toByteArray()) }
            // Poll so cancellation and the deadline are noticed while sftp runs.
            val deadline = timeoutSeconds?.let { System.nanoTime() + TimeUnit.SECONDS.toNanos(it) }
            while (!child.waitFor(500, TimeUnit.MILLISECONDS)) {
                checkTicket(ticket)
                if (deadline != null && System.nanoTime() >= deadline) throw IllegalStateException("SFTP timed out")
                tick?.invoke()
            }
            checkTicket(ticket)
            return ExecResult(child.exitValue(), out.readText(), err.readText())
        } finally {
            // The child is killed if still alive and always reaped before its output files are
            // deleted, even when a timeout or cancellation threw.
            p?.let { child ->
                if (child.isAlive) child.destroyForcibly()
                child.waitFor()
                synchronized(processes) { processes.remove(child) }
            }
            out.delete()
            err.delete()
        }
    }

    /**
     * Default 15-second timeout suits short commands; transfers use transfer instead, which has
     * none.
     */
    private fun batch(line: String, path: String, ticket: Long? = null, timeout: Long = 15): String {
        val r = run(line, ticket, timeout)
        if (r.exit != 0) throw IllegalStateException(failureMessage(r, path))
        checkTicket(ticket)
        return r.stdout
    }

    fun home(): String {
        val out = batch(Sftp.command("pwd"), "/")
        // The reply must be an absolute path with no control characters, otherwise the home folder
        // is treated as unreadable.
        return out.takeIf { it.startsWith("Remote working directory: ") }
            ?.removePrefix("Remote working directory: ")
            ?.removeSuffix("\n")
            ?.takeIf { it.startsWith('/') && it.none(Char::isISOControl) }
            ?: throw IllegalStateException("Could not read remote folder")
    }

    /**
     * The trailing slash makes ls list the folder's contents rather than the folder entry itself.
     */
    fun list(path: String): List<Sftp.Entry> =
        Sftp.parseListing(batch(Sftp.command("ls -lan", path.trimEnd('/') + "/"), path), path)

    /** Runs a get or put without a timeout, failing with a readable error. */
    private fun transfer(line: String, path: String, ticket: Long, tick: () -> Unit) {
        val r = run(line, ticket, null, tick)
        if (r.exit != 0) throw IllegalStateException(failureMessage(r, path))
        checkTicket(ticket)
    }

    /** Allows only one transfer at a time. */
    private inline fun <T> exclusive(block: () -> T): T {
        // A second call while one is running fails at once instead of waiting. Because the
        // function is inline, a return inside block, as in readText, returns from the caller.
        if (!lock.compareAndSet(false, true)) throw IllegalStateException("Wait for the current transfer")
        try { return block() } finally { lock.set(false) }
    }

    /** Downloads into a private partial file, then links it under the first free name. */
    fun download(dir: String, entry: Sftp.Entry, ticket: Long = ticket(), progress: (Int) -> Unit): File = exclusive {
        checkTicket(ticket)
        // Only regular files and links are fetched; folders and special entries are rejected
        // before any temp file exists.
        require(Sftp.safeName(entry.name)) { "Can't save this name on a Mac" }
        require(entry.type == '-' || entry.type == 'l') { "Choose a regular file" }
        val remote = Sftp.join(dir, entry.name)
        // The partial file lives in the downloads folder itself so the later hard link stays on
        // the same disk.
        val part = Files.createTempFile(
            downloads.toPath(), ".${entry.name}.hopshell-part-", "",
            // Owner-only until the finished file is linked into place.
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
        )
        try {
            transfer(Sftp.command("get", remote, part.toString()), remote, ticket) {
                // Progress is the local partial file's size against the listed size, e.g. 250 of
                // 1000 bytes reports 25.
                progress(percent(Files.size(part), entry.size))
            }
            progress(100)
            checkTicket(ticket)
            var n = 0
            var saved: File
            // Tries candidate names with n = 0, 1, 2, … until createLink succeeds; an existing
            // name throws FileAlreadyExistsException and moves on to the next.
            while (true) {
                checkTicket(ticket)
                val target = downloads.toPath().resolve(Sftp.candidate(entry.name, n++))
                try {
                    // Linking under the process lock means a cancel either happens before the file
                    // appears or after the download is complete, never midway.
                    synchronized(processes) { checkTicket(ticket); Files.createLink(target, part) }
                    saved = target.toFile()
                    break
                } catch (e: FileAlreadyExistsException) {
                }
            }
            saved
        } finally {
            // Deleting the partial name is safe after linking because the saved name keeps the
            // data.
            Files.deleteIfExists(part)
        }
    }

    fun readText(dir: String, entry: Sftp.Entry, ticket: Long = ticket()): String = exclusive {
        require(entry.type == '-' || entry.type == 'l') { "Choose a file" }
        require(entry.size <= MAX_REVIEW_FILE) { "That file is too large to review (over 1 MB)" }
        val remote = Sftp.join(dir, entry.name)
        val temp = privateTemp(".review").toPath()
        try {
            transfer(Sftp.command("get", remote, temp.toString()), remote, ticket) {
                // Checked on each poll so an oversized file aborts the transfer early instead of
                // finishing.
                check(Files.size(temp) <= MAX_REVIEW_FILE) { "That file is too large to review (over 1 MB)" }
            }
            // Reads one byte past the limit so a file that grew after listing is still caught by
            // the next check.
            val bytes = Files.newInputStream(temp).use { it.readNBytes(MAX_REVIEW_FILE.toInt() + 1) }
            require(bytes.size <= MAX_REVIEW_FILE) { "That file is too large to review (over 1 MB)" }
            // Any NUL byte is taken as a sign of binary content.
            require(bytes.none { it == 0.toByte() }) { "That looks like a binary file; Review reads text only" }
            // Decoded with the platform default charset.
            return String(bytes)
        } finally {
            Files.deleteIfExists(temp)
        }
    }

    fun upload(dir: String, file: File, ticket: Long = ticket(), progress: (Int) -> Unit, replace: (String) -> Boolean): Unit = exclusive {
        checkTicket(ticket)
        require(file.isFile && Sftp.safeName(file.name)) { "Choose a regular file" }
        // elsewhere is true when the destination failed the checks and the upload is staged in the
        // home folder instead.
        val (stage, elsewhere) = stageFolder(dir, ticket)
        val filed = if (elsewhere) dir else stage
        val target = Sftp.join(filed, file.name)
        val private = if (elsewhere) {
            " Folders other users can write are staged in your home folder first, which must be on the same disk."
        } else ""
        // A random suffix keeps concurrent or leftover partial files from colliding.
        val part = Sftp.join(stage, ".${file.name}.hopshell-part-${UUID.randomUUID()}")
        var progressAt = 0L
        // The local file is copied into a private temp file first so sftp sends a snapshot rather
        // than a file that may change during the put.
        val staged = privateTemp(".part")
        try {
            FileInputStream(file).use { input -> FileOutputStream(staged).use { input.copyTo(it) } }
            transfer(Sftp.command("put", staged.absolutePath, part), target, ticket) {
                val now = System.currentTimeMillis()
                // return@transfer skips this poll; the label names the lambda passed to transfer.
                if (now - progressAt < 1_000L) return@transfer
                progressAt = now
                // Sample the remote partial file's size at most once a second.
                val size = runCatching {
                    // Sampling failures are ignored so a flaky ls never aborts the upload itself.
                    Sftp.parseListing(batch(Sftp.command("ls -ln", part), part, ticket)).firstOrNull()?.size
                }.getOrNull()
                checkTicket(ticket)
                size?.let { progress(percent(it, file.length())) }
            }
            progress(100)
            checkTicket(ticket)
            // Copy only the owner bits of the local file's mode.
            ownerMode(localMode(file))?.let { batch(Sftp.chmod(it, part), part, ticket) }
            checkTicket(ticket)
            // A hard link fails when the target already exists, so an existing file is never
            // overwritten silently at this step.
            val published = runCatching { batch(Sftp.command("ln", part, target), target, ticket) }
            checkTicket(ticket)
            if (published.isFailure) {
                // The link failed, possibly because a file is already there. In a folder
                // other users can write it is never replaced; otherwise only after confirmation.
                val existing = targetMode(filed, file.name, ticket)
                    ?: if (elsewhere) {
                        // A single String argument resolves to Kotlin's error(), which throws
                        // IllegalStateException, not to the private failureMessage(ExecResult, String)
                        // above.
                        error(
                            "${host.title} did not allow publishing ${file.name} in $dir.$private",
                        )
                    } else throw published.exceptionOrNull()!!
                // Reached only when a regular file already sits at the target in a folder staged
                // elsewhere.
                if (elsewhere) {
                    error(
                        "${file.name} already exists in $dir, a folder other users can change, " +
                            "so Binkline won't replace it. Delete or rename it there first.",
                    )
                }
                // The replace callback asks the user; false aborts as a cancellation.
                if (!replace(file.name)) throw IllegalStateException("Cancelled")
                checkTicket(ticket)
                // Give the part the existing file's owner bits before it replaces that file.
                ownerMode(existing.takeIf { it >= 0 })?.let { batch(Sftp.chmod(it, part), part, ticket) }
                try {
                    // Rename replaces the existing file; failures after a cancel keep their own
                    // error.
                    batch(Sftp.command("rename", part, target), target, ticket)
                } catch (e: Exception) {
                    if (cancelled(ticket)) throw e
                    error(
                        "${host.title} did not allow replacing ${file.name}.$private",
                    )
                }
            }
        } catch (error: Throwable) {
            // Best-effort cleanup that does not depend on the ticket.
            staged.delete()
            // Removes the remote partial file without a ticket, so cleanup still runs after a
            // cancel.
            runCatching { batch(Sftp.command("rm", part), part) }
            throw error
        }
        staged.delete()
        // On success the target holds the data via the link or the rename, so removing the partial
        // name is all that remains; if rename consumed it, the failure is swallowed.
        runCatching { batch(Sftp.command("rm", part), part) }
    }

    private fun stageFolder(dir: String, ticket: Long): Pair<String, Boolean> {
        val home = realPath(home(), ticket)
        val real = realPath(dir, ticket)
        // Covers the destination, the home folder and every ancestor of both, without duplicates.
        val ancestors = listOfNotNull(real, home).flatMap(Sftp::parents).plus(listOfNotNull(home)).distinct()
        // List the destination, the home folder and all their ancestors in one batch.
        val listing = run(ancestors.joinToString("\n") { Sftp.command("ls -lan", it.trimEnd('/') + "/") }, ticket, 15)
        checkTicket(ticket)
        val probe = runCatching { host.exec(Sftp.UID_COMMAND, 15) }.getOrNull()
        checkTicket(ticket)
        // Without a parsable uid probe the upload is refused outright.
        val uid = Sftp.uid(probe) ?: error("Upload refused: could not check the folders on ${host.title}")
        val ours = uid.ifEmpty { null }
        val start = home?.let { Sftp.folder(listing.stdout, Sftp.join(it, "."))?.owner }
        // Without a uid, fall back to the home folder's owner unless that is root.
        val trusted = ours?.let { setOfNotNull(it, Sftp.user(probe)) } ?: start?.takeIf { it != "0" }?.let(::setOf)
        if (ours == null) {
            error("Upload refused: ${host.title} allows SFTP only for this account, so Binkline can't check the folder is private")
        }
        // Asks the host whether any folder along the path carries an ACL.
        fun aclFreeChain(path: String): Boolean {
            if (ours != null) {
                val result = runCatching { host.exec(Sftp.aclCheckCommand(Sftp.ancestors(path)), 15) }.getOrNull()
                checkTicket(ticket)
                // Only an explicit "OK" as the last line of a successful command counts as no ACL;
                // any failure counts as unsafe.
                if (result != null && result.exit == 0 && Sftp.lastLine(result.stdout) == "OK") return true
            }
            return false
        }
        fun safeTarget(path: String?) =
            path != null && trusted != null &&
                listing.exit == 0 && Sftp.safePath(listing.stdout, path, trusted) && aclFreeChain(path)
        // Uploading straight into the destination when it passes every check.
        if (safeTarget(real)) return real!! to false
        if (!safeTarget(home)) {
            error(
                "Upload refused: " + (
                    if (ours != null && trusted != null && listing.exit == 0 && home != null) {
                        "$home on ${host.title} can be changed by other users"
                    } else "could not check the folders on ${host.title}"
                ),
            )
        }
        // Otherwise the home folder is used for staging, with publishing done by link or rename
        // across folders.
        return home!! to true
    }

    private fun realPath(dir: String, ticket: Long): String? {
        // cd and pwd in one batch resolve links to the folder's real path; a failed cd or
        // malformed reply gives null.
        val r = run(Sftp.command("cd", dir.trimEnd('/') + "/") + "\n" + Sftp.command("pwd"), ticket, 15)
        checkTicket(ticket)
        return r.stdout.lineSequence()
            .firstOrNull { it.startsWith("Remote working directory: ") }
            ?.removePrefix("Remote working directory: ")
            ?.takeIf { r.exit == 0 && it.startsWith('/') && it.none(Char::isISOControl) }
    }

    /**
     * Keeps only the owner bits, e.g. rwxr-xr-x (0755) becomes 0700; plain rw- (0600) and none are
     * dropped as needing no chmod.
     */
    private fun ownerMode(mode: Int?): Int? = mode?.let { it and 0b111_000_000 }
        ?.takeUnless { it == 0b110_000_000 || it == 0 }

    private fun localMode(file: File): Int? = runCatching {
        // PosixFilePermission's order is owner read, write, execute, then group, then others, so
        // ordinal 0 maps to bit 8; rw-r--r-- folds to 0644.
        Files.getPosixFilePermissions(file.toPath()).fold(0) { mode, p -> mode or (1 shl (8 - p.ordinal)) }
    }.getOrNull()

    private fun targetMode(dir: String, name: String, ticket: Long): Int? {
        val path = Sftp.join(dir, name)
        val r = run(Sftp.command("ls -lan", dir.trimEnd('/') + "/"), ticket, 15)
        checkTicket(ticket)
        if (r.exit == 0) {
            // Returns the existing file's mode, null when absent, and refuses duplicates or
            // non-regular entries rather than replace them.
            val matches = Sftp.parseListing(r.stdout, dir, true)
                .filter { it.name == name }
            if (matches.size > 1) {
                error("The listing of ${host.title}'s folder is ambiguous for $name; it was not replaced")
            }
            val match = matches.singleOrNull()
                ?: return null
            if (match.type != '-') {
                error("$name on ${host.title} is a ${if (match.type == 'd') "folder" else "link or special file"}; it was not replaced")
            }
            return match.mode
        }
        // A listing that failed because the folder is missing means there is no existing file.
        val missing = r.stderr.lineSequence().any {
            val line = it.trim()
            line.endsWith(": No such file or directory", true) ||
                (line.startsWith("Can't ls: \"") && line.endsWith("\" not found"))
        }
        // A missing folder means there is nothing to replace; any other failure is reported.
        if (missing) return null
        throw IllegalStateException(failureMessage(r, path))
    }

    /**
     * A zero or negative total reports 100; e.g. 300 of 1200 gives 25, clamped into 0..100.
     */
    private fun percent(size: Long, total: Long): Int =
        if (total <= 0) 100 else (size.toDouble() / total * 100).toInt().coerceIn(0, 100)
}
