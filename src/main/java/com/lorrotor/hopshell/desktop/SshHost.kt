package com.lorrotor.hopshell.desktop

import com.pty4j.PtyProcess
import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest

/**
 * A remote machine reached over `/usr/bin/ssh`, with an OpenSSH `ControlMaster` keeping one shared
 * connection per destination. Terminal opens, exec probes, forwards and the SFTP batch all
 * multiplex over that one socket.
 *
 * `base` lets the caller choose `ControlMaster=auto` or `ControlMaster=no`, passed explicitly on the
 * command line. Only interactive sessions may build the master; everything else rides on the socket
 * that already exists, or fails.
 */
class SshHost(
    val profile: HostProfile,
    /** Extra ssh arguments; a `-F` among them names the user's ssh config. */
    private val extraArgs: List<String> = emptyList(),
) : Host {

    init {
        require(profile.valid) { "Invalid host" }
    }

    override val id = "ssh:${profile.name}"
    override val title = profile.name

    /**
     * A compact socket prefix derived from the host's identity, short enough that the whole socket
     * path stays inside the `sun_path` budget.
     */
    private val socketTag: String = sha("${profile.name}\u0000${profile.destination}\u0000${profile.port ?: ""}")
        .take(TAG_LENGTH)

    /**
     * Where this host's master socket lives: the host tag plus a digest of the route ssh resolves
     * for it, so a changed config or ProxyJump chain gets a fresh socket.
     */
    private fun socketPath(): String = controlDir().path + "/" + socketTag + "-" +
        sha(resolvedRoute(profile.destination, profile.port, hop = 0)).take(ROUTE_LENGTH)

    /**
     * Arguments that make ssh read a private wrapper config (see [policyFile]) that includes the
     * user's `-F` file, or `~/.ssh/config` when none is given. Other extra arguments follow unchanged.
     */
    internal fun policyArgs(batch: Boolean): List<String> {
        // The user's `-F` and its value are dropped from the rest, so the only config file named
        // is the wrapper, which includes the user's file.
        val i = extraArgs.indexOf("-F")
        val user = if (i >= 0) extraArgs[i + 1] else "~/.ssh/config"
        val rest = if (i >= 0) extraArgs.filterIndexed { j, _ -> j != i && j != i + 1 } else extraArgs
        return listOf("-F", policyFile(user, batch).path) + rest
    }

    /**
     * `ssh -G` prints the effective configuration for a destination. Each ProxyJump hop it names is
     * resolved the same way and appended, up to [MAX_HOPS] deep.
     */
    private fun resolvedRoute(destination: String, port: Int?, hop: Int): String {
        val p = if (port == null) emptyList<String>() else listOf("-p", port.toString())
        // socketPath() runs this once per hop, so every argument list built from base() starts ssh
        // processes and can throw.
        val c = runProcess(
            argv = listOf(SSH) + policyArgs(batch = true) + p + listOf("-G", "--", destination),
            env = LocalHost.childEnv(),
            timeoutSec = 5,
        )
        check(c.exit == 0 && c.stdout.isNotBlank()) {
            "ssh could not read its configuration for ${profile.name}: ${c.stderr.trim().take(150)}"
        }
        // `ssh -G` prints lowercase keys and prints `proxyjump none` when no jump is set. A
        // comma-separated value lists the hops in order.
        val jumps = c.stdout.lineSequence()
            .firstOrNull { it.startsWith("proxyjump ") }
            ?.removePrefix("proxyjump ")
            ?.trim()
            ?.takeIf { it != "none" }
            ?.split(',')
            .orEmpty()
            .map { it.trim() }
        // Each hop's configuration follows a `hop <expression>` line, so a change anywhere in the
        // chain changes the digest. With no jumps, the result is just this host's output.
        return c.stdout + jumps.joinToString("") { expression ->
            check(hop < MAX_HOPS) { "ProxyJump chain for ${profile.name} is deeper than $MAX_HOPS hosts" }
            val (jumpDestination, jumpPort) = splitHop(expression)
            "\nhop $expression\n" + resolvedRoute(jumpDestination, jumpPort, hop + 1)
        }
    }

    private fun base(master: String, batch: Boolean = true): List<String> = listOf(
        SSH,
    ) + policyArgs(batch) + listOf(
        "-o", "ControlMaster=$master",
        "-o", "ControlPath=${socketPath()}",
        "-o", "ControlPersist=600",
        "-o", "StrictHostKeyChecking=ask",
        // Without these, a half-open TCP connection never errors and the session just stops
        // answering. This gives up after about 45s.
        "-o", "ServerAliveInterval=15",
        "-o", "ServerAliveCountMax=3",
    ) + profile.port?.let { listOf("-p", it.toString()) }.orEmpty()

    /** Interactive terminal session on the remote login shell. */
    fun shellArgs(): List<String> = base("auto", batch = false) + listOf("-tt", "--", profile.destination)

    /**
     * Same, but running the guarded tmux attach script. It runs under a login shell, since ssh runs
     * the command non-interactively.
     */
    fun attachArgs(guard: TmuxProtocol.TmuxGuard, client: String? = null): List<String> =
        base("auto", batch = false) + listOf("-tt", "--",
            profile.destination, TmuxProtocol.loginShellCommand(
                "exec /bin/sh -c ${TmuxProtocol.shellQuote(
                    GuardedAttach.script(guard, client),
                )}",
            ))

    /**
     * A batch command that only rides an existing master: `ControlMaster=no`, a ProxyCommand that
     * always fails and BatchMode keep it from opening a connection of its own.
     */
    fun execArgs(command: String): List<String> =
        base("no") + listOf(
            "-o", "ProxyCommand=/usr/bin/false", "-o", "BatchMode=yes",
            "-T", "--", profile.destination, TmuxProtocol.loginShellCommand(command),
        )

    fun forwardSocket(): String = socketPath()

    /**
     * `-S` names the socket directly and `-F /dev/null` keeps the user config out, so no route
     * resolution runs here.
     */
    fun forwardArgs(forward: Forward, cancel: Boolean = false): List<String> = listOf(
        SSH, "-F", "/dev/null", "-S", forward.socket, "-O",
        if (cancel) "cancel" else "forward", "-L", forward.spec, "--", "hopshell",
    )

    /** sftp in batch mode over the existing master. sftp takes the port as `-P`, so ssh's trailing `-p` is swapped out. */
    fun sftpArgs(): List<String> {
        // This drops the ssh binary path and keeps only its options.
        val connected = base("no").drop(1)
        // This works only because base() puts the port last: dropLast(2) removes exactly `-p
        // <port>`.
        val options = profile.port?.let { connected.dropLast(2) + listOf("-P", it.toString()) } ?: connected
        return listOf(
            "/usr/bin/sftp", "-o", "ProxyCommand=/usr/bin/false",
        ) + options + listOf("-o", "BatchMode=yes", "-b", "-", "--", profile.destination)
    }

    private fun controlArgs(op: String): List<String> = base("no") + listOf("-O", op, "--", profile.destination)

    override fun exec(command: String, timeoutSeconds: Long, input: ByteArray?): ExecResult =
        try {
            runProcess(
                argv = execArgs(command),
                env = LocalHost.childEnv(),
                timeoutSec = timeoutSeconds,
                input = input,
            )
        } catch (t: Throwable) {
            // A failure to start is reported as exit -1, which is distinct from SSH_FAILED.
            ExecResult(exit = -1, stdout = "", stderr = t.message ?: "ssh could not start")
        }

    override fun openShell(): PtyProcess = startPty(shellArgs(), LocalHost.childEnv())

    override fun attach(guard: TmuxProtocol.TmuxGuard): Attach {
        val label = TmuxProtocol.newMark()
        return Attach.Ok(startPty(attachArgs(guard, label), LocalHost.childEnv()), label)
    }

    /** Whether a master for this host answers `-O check`. Never starts a connection. */
    fun isConnected(): Boolean = runCatching {
        // This also returns false when route resolution throws or the process cannot start.
        runProcess(controlArgs("check"), LocalHost.childEnv(), timeoutSec = 5).exit == 0
    }.getOrDefault(false)

    /**
     * Ask every master socket of this host to exit, then report whether all of them are gone
     * (missing, or refusing a check).
     */
    fun disconnect(): Boolean = runCatching {
        // The prefix matches sockets for every route digest of this host, including those left
        // from an earlier route.
        fun mine() = controlDir().listFiles { f -> f.name.startsWith(socketTag + "-") }.orEmpty()

        fun control(socket: File, op: String): ExecResult =
            runProcess(
                listOf(
                    SSH, "-F", "/dev/null", "-S", socket.path, "-O", op, "--", "hopshell",
                ),
                LocalHost.childEnv(),
                timeoutSec = 5,
            )

        mine().forEach { control(it, "exit") }
        // The directory is listed again after the exits. With no sockets, all() is true, so a host
        // that was never connected reports disconnected.
        mine().all { socket ->
            val status = control(socket, "check")
            // A socket file left behind by a dead master gives ssh's own failure with one of these
            // messages.
            !socket.exists() || (status.exit == SSH_FAILED &&
                Regex("Connection refused|No such file or directory").containsMatchIn(status.stderr))
        }
    }.getOrDefault(false)

    companion object {
        const val SSH = "/usr/bin/ssh"

        /** ssh's exit status when it fails itself rather than reporting a remote status. */
        const val SSH_FAILED = 255

        /** Deepest ProxyJump chain that is followed. */
        const val MAX_HOPS = 8

        /** Bound on a Unix socket path (`sun_path`). */
        const val SOCKET_PATH_MAX = 104

        /** Room for the temporary suffix ssh appends to a ControlPath while creating the master. */
        const val SSH_TEMP_SUFFIX = 17

        /** Hex digits of the host tag. */
        const val TAG_LENGTH = 8

        /** Hex digits of the route digest. */
        const val ROUTE_LENGTH = 16

        /** Length of a socket file name: tag, dash and route digest. */
        const val SOCKET_NAME_LENGTH = 25

        /** Split ssh's parsed hop spelling into its jump destination and optional port. */
        fun splitHop(hop: String): Pair<String, Int?> {
            if (hop.startsWith("ssh://")) return hop to null // URI ports retain ssh's own syntax
            // With no `@`, the user part is empty and the whole hop is the target. For example,
            // `me@[::1]:2222` becomes `me@::1` with port 2222, and `a:b:c` is returned whole with
            // no port.
            val at = hop.lastIndexOf('@')
            val user = hop.substring(0, at + 1)
            val target = hop.substring(at + 1)
            val match = Regex("""^\[(.+)](?::([0-9]{1,5}))?$""").find(target)
                ?: Regex("""^([^:]+)(?::([0-9]{1,5}))?$""").find(target)
                ?: return hop to null
            return (user + match.groupValues[1]) to match.groupValues[2].toIntOrNull()
        }

        private fun sha(text: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            return digest.digest(text.toByteArray(Charsets.UTF_8)).joinToString(separator = "") { "%02x".format(it) }
        }

        /**
         * The pure layout policy ([controlDir] reads the real environment into this). Falls back to a
         * short per-user directory under /tmp when the home path is too long or unusual for a socket path.
         */
        fun controlDirFor(home: String, user: String): File {
            val direct = File(home, ".hopshell/cm")
            // The longest path ssh will create is the directory, a slash, the 25-character socket
            // name and ssh's 17-character temporary suffix, and it must stay under 104 bytes. For
            // `/home/u/.hopshell/cm` (20 bytes) that is 20 + 1 + 25 + 17 = 63, so the directory
            // path may be at most 60 bytes.
            val longest = direct.path.toByteArray(Charsets.UTF_8).size + 1 + SOCKET_NAME_LENGTH + SSH_TEMP_SUFFIX
            // A directory path with any other character, such as a space or `%`, which ssh expands
            // as a token in ControlPath, also takes the fallback.
            if (longest < SOCKET_PATH_MAX && Regex("[A-Za-z0-9/._-]+").matches(direct.path)) return direct
            // The fallback name is the first 4 bytes (8 hex digits) of the user name's digest.
            // Another user could own that path in /tmp, and ensurePrivateDir then refuses it.
            val userDigest = MessageDigest.getInstance("SHA-256").digest(user.toByteArray(Charsets.UTF_8)).take(4)
                .joinToString(separator = "") { "%02x".format(it) }
            return File("/tmp/hopshell-$userDigest")
        }

        /** See [controlDirFor]: where this user's connections live, created and checked. */
        fun controlDir(): File =
            ensurePrivateDir(controlDirFor(System.getProperty("user.home"), System.getProperty("user.name")))

        fun policyText(user: String, batch: Boolean): String {
            // Refuse a string that would change the file's structure rather than point at it.
            require(user.none { it == '"' || it == '\n' || it == '\r' }) { "Unusable ssh config path" }
            // Giving `-F` makes ssh skip the system file, so it is included again here. `Match
            // all` makes the included rules apply to every host rather than only inside `Host *`.
            val include = if (user != "/dev/null") { // `/dev/null` means no user config at all
                "Match all\nInclude \"${user}\"\nInclude /etc/ssh/ssh_config\n"
            } else {
                ""
            }
            return "# Written by Binkline. Its rules come first so they hold for every host, jump hosts included.\nHost *\n  StrictHostKeyChecking ask\n${if (batch) "  BatchMode yes\n" else ""}$include"
        }

        /**
         * The file's name is a hash of exactly what will be written, so a changed policy gets a new
         * file. Its content is replaced atomically through a private temporary file when it differs.
         */
        @Synchronized
        fun policyFile(user: String, batch: Boolean): File {
            val text = policyText(user, batch)
            val f = File(controlDir(), "ssh-" + sha(text).take(12) + ".conf")
            // The file is also rewritten when its content differs from what its name promises.
            if (!f.exists() || f.readText() != text) {
                // The temporary file lives in the same directory, so the atomic move never crosses
                // filesystems.
                val tmp = Files.createTempFile(
                    controlDir().toPath(),
                    "ssh",
                    ".tmp",
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
                ).toFile()
                try {
                    tmp.writeText(text)
                    Files.move(
                        tmp.toPath(),
                        f.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } finally {
                    // After a successful move the temporary file is gone and this does nothing.
                    // After a failure it removes the leftover.
                    tmp.delete()
                }
            }
            return f
        }

        /** Create [dir] owner-only if missing, and refuse it unless it is a real directory owned by and private to this user. */
        @Synchronized
        fun ensurePrivateDir(dir: File): File {
            val path = dir.toPath()
            val ownerOnly = PosixFilePermissions.fromString("rwx------")
            if (!dir.exists()) {
                // Parents are created with default permissions. Only the final directory is
                // checked.
                dir.parentFile.mkdirs()
                try {
                    Files.createDirectory(path, PosixFilePermissions.asFileAttribute(ownerOnly))
                } catch (e: FileAlreadyExistsException) {
                    // Created meanwhile; the checks below still decide.
                }
            }
            // NOFOLLOW_LINKS makes a symlink fail the check. The permissions must be exactly
            // rwx------, so a group-readable directory is refused.
            val ours = Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) &&
                Files.getOwner(path, LinkOption.NOFOLLOW_LINKS).name == System.getProperty("user.name") &&
                Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS) == ownerOnly
            check(ours) { "Binkline's connection folder $dir is not private to this user" }
            return dir
        }
    }
}
