/*
 * Builds quoted `@verb` commands for a remote file session, parses `ls -l` style listings into
 * sorted entries, and decides whether a remote path is safe to use. For safety, `safePath` walks
 * every ancestor from `ancestors`, finds that folder's row in a listing with `folder`, and
 * requires `safe` to pass for each one. `UID_COMMAND` and `aclCheckCommand` are shell probes whose
 * output feeds `uid`, `user` and the caller. The remaining helpers format sizes, pick non-clashing
 * names and reject scp-style destinations.
 */
package com.lorrotor.hopshell.desktop

import java.util.Locale

// Remote-file viewing size cap (1 MiB).
internal const val MAX_REVIEW_FILE = 1_048_576L

object Sftp {
    /** Permission triplet -> 9-bit chmod mode, dropping type and special glyphs. */
    fun mode(perms: String) = when {
        // Any length other than 9 gives -1; for example "rwxr-x---" sets bits 256+128+64+32+8 =
        // 488 (octal 750), while 'S' and 'T' leave their execute bit unset.
        perms.length != 9 -> -1
        else -> perms.foldIndexed(0) { i, acc, c -> if (c == '-' || c == 'S' || c == 'T') acc else acc or (1 shl (8 - i)) }
    }
    fun chmod(mode: Int, path: String) = require(mode in 0..511).let {
        "@chmod -h ${mode.toString(8)} ${command("rm", path).removePrefix("@rm ")}"
    }
    /**
     * Verbs outside the set, relative paths or control characters throw from `require`; quotes and
     * backslashes are escaped, so /a"b becomes "/a\"b".
     */
    fun command(verb: String, vararg paths: String) = require(verb in setOf("pwd", "cd", "ls -lan", "ls -ln", "get", "put", "ln", "rename", "rm")).let {
        "@$verb${if (paths.isEmpty()) "" else " "}${paths.joinToString(" ") {
            require(it.startsWith('/') && it.none(Char::isISOControl))
            "\"${it.flatMap { c -> if (c == '"' || c == '\\') listOf('\\', c) else listOf(c) }.joinToString("")}\""
        }}"
    }

    fun safeName(name: String) = name.isNotEmpty() && name != "." && name != ".." && '/' !in name && name.none(Char::isISOControl)

    data class Entry(val type: Char, val size: Long, val date: String, val name: String, val mode: Int = -1)

    /** Parses `ls -l` style rows; a line that doesn't match continues the previous entry's name. */
    fun parseListing(
        text: String,
        directory: String? = null,
        strict: Boolean = false,
    ): List<Entry> {
        val entries = ArrayList<Entry>()
        text.split('\n').forEachIndexed { i, line ->
            if (i == text.split('\n').lastIndex && line.isEmpty()) return@forEachIndexed
            // In strict mode, a row whose name lies outside `directory` counts as unmatched and is
            // folded into the previous name.
            val m = listing.matchEntire(line)?.takeUnless {
                strict && directory != null &&
                    !it.groupValues[5].startsWith(join(directory, ""))
            }
            if (m == null) {
                // Unmatched lines extend the previous name with a newline, which covers names that
                // contain newlines; lines before the first entry are dropped.
                if (entries.isNotEmpty()) entries[entries.lastIndex].let {
                    entries[entries.lastIndex] = it.copy(name = "${it.name}\n$line")
                }
                return@forEachIndexed
            }
            val raw = m.groupValues[5]
            val name = if (directory == null) raw else raw.removePrefix("${directory.trimEnd('/')}/")
            val type = m.groupValues[1][0]
            // A size that doesn't fit in a Long drops the row.
            m.groupValues[3].toLongOrNull()?.also {
                entries.add(Entry(type, it, m.groupValues[4], name, mode(m.groupValues[2])))
            }
        }
        return entries.filter { it.name != "." && it.name != ".." }
            .sortedWith(compareBy<Entry> { it.type != 'd' }.thenBy { it.name })
    }

    /**
     * Groups: 1 type, 2 permissions, 3 size, 4 date ending in a year or a time, 5 the rest of the
     * line as the name; the link count may be "?".
     */
    private val listing = Regex(
        "^(\\S)(\\S{9})\\S*[ \\t]+(?:\\d+|\\?)[ \\t]+\\S+[ \\t]+" +
            "\\S+[ \\t]+(\\d+)[ \\t]+" +
            "(\\S+[ \\t]+\\d+[ \\t]+(?:\\d{4}|\\d{1,2}:\\d{2}))[ \\t]+([\\s\\S]*)$",
    )

    /** True when the permissions can't be read, or group/other may write without the sticky bit. */
    fun shared(perms: String) = perms.length != 9 ||
        (perms[4] == 'w' || perms[7] == 'w') &&
        perms[8] != 't' && perms[8] != 'T'

    /**
     * Exactly one matching row is required, so a missing or duplicated path yields null, and
     * `safe` rejects null.
     */
    fun folder(text: String, path: String) = text.split('\n').mapNotNull(record::matchEntire)
        .filter { it.groupValues[4] == path }.singleOrNull()
        ?.let { Folder(it.groupValues[1][0], it.groupValues[2], it.groupValues[3]) }

    /** False if any ancestor is shared (group-writable without sticky), even when target is private. */
    fun safePath(text: String, real: String, me: Set<String>) =
        ancestors(real).all {
            safe(
                folder(text, if (it == "/") "/." else it),
                me,
            )
        }

    /**
     * The path itself is excluded, so "/a/b" gives ["/", "/a"] and "/" gives ["/"].
     */
    fun parents(real: String) = ancestors(real).dropLast(1).ifEmpty { listOf("/") }

    fun safe(f: Folder?, me: Set<String>) =
        f != null && f.type == 'd' && (f.owner in ROOT || f.owner in me) && !shared(f.perms)

    data class Folder(val type: Char, val perms: String, val owner: String)

    /** Listing row with type, permissions, owner and name groups. */
    private val record = Regex(
        "^(\\S)(\\S{9})\\S*[ \\t]+(?:\\d+|\\?)[ \\t]+(\\S+)[ \\t]+" +
            "\\S+[ \\t]+\\d+[ \\t]+\\S+[ \\t]+\\d+[ \\t]+(?:\\d{4}|\\d{1,2}:\\d{2})[ \\t]+([\\s\\S]*)$",
    )
    val ROOT = setOf("0", "root")

    private val USER = Regex("\\S{1,256}")
    /**
     * Prints OK on Linux, SHARED on Darwin when any path's `ls -lde` output has a further line
     * with " allow ", and NO on other systems or failures; `nl` is built with a trailing dot
     * because command substitution strips trailing newlines.
     */
    fun aclCheckCommand(paths: List<String>) = TmuxProtocol.shellNeutral(
        "set -- ${paths.joinToString(" ", transform = TmuxProtocol::shellQuote)}; " +
            "u=\$(uname -s) || { echo NO; exit 0; }; nl=\$(printf '\\n.'); nl=\${nl%.}; case \"\$u\" in " +
            "Linux) echo OK;; Darwin) for d in \"\$@\"; do " +
            "l=\$(ls -lde \"\$d\") || { echo NO; exit 0; }; case \"\$l\" in *\"\$nl\"*' allow '*) " +
            "echo SHARED; exit 0;; esac; done; echo OK;; *) echo NO;; esac",
    )

    /** Prints the session's uid and user name on tagged lines. */
    val UID_COMMAND = TmuxProtocol.shellNeutral(
        "printf 'hopshell-uid:%s\\nhopshell-user:%s\\n' \"\$(id -u)\" \"\$(id -un)\"",
    )

    /** Session owner value: null on failure, empty for unrecognized output, else the uid. */
    fun uid(probe: ExecResult?) = when {
        // Exit -1 or 255 gives null; any other exit gives "" unless it is 0 and the last tagged
        // value is 1 to 10 digits.
        probe == null || probe.exit in setOf(-1, 255) -> null
        else -> probe.stdout.lines().map(String::trim).lastOrNull { it.startsWith("hopshell-uid:") }
            ?.removePrefix("hopshell-uid:")
            ?.takeIf { probe.exit == 0 && it.isNotEmpty() && it.length <= 10 && it.all(Char::isDigit) }
            .orEmpty()
    }
    /**
     * Only exit 0 counts, and the last tagged value must be 1 to 256 non-space characters.
     */
    fun user(probe: ExecResult?) =
        probe?.takeIf { it.exit == 0 }?.stdout?.lines()?.map(String::trim)
            ?.lastOrNull { it.startsWith("hopshell-user:") }?.removePrefix("hopshell-user:")
            ?.takeIf { USER.matches(it) }
    fun lastLine(text: String) = text.lines().map(String::trim).lastOrNull(String::isNotEmpty).orEmpty()

    /** Each ancestor of an absolute path, "/" first. */
    fun ancestors(dir: String) = dir.split('/').filter(String::isNotEmpty)
        .runningFold("") { acc, part -> "$acc/$part" }
        .map { it.ifEmpty { "/" } }

    /** Human-readable byte count. */
    fun size(n: Long): String {
        if (n < 1024) return "$n B"
        var v = n.toDouble()
        var i = -1
        val units = "KMGTPE"
        // Divides until below 1024 or at the largest unit, so 1536 gives "1.5 KB".
        while (v >= 1024 && i < units.length - 1) { v /= 1024; i++ }
        return String.format(Locale.ROOT, "%.1f %sB", v, units[i])
    }

    /** Joins a directory and a child name into one absolute remote path. */
    fun join(dir: String, name: String) = "${if (dir == "/") "" else dir.trimEnd('/')}/$name"

    /** `name` for attempt 0, then `stem (n).ext`. */
    fun candidate(name: String, n: Int): String {
        if (n == 0) return name
        // A leading dot doesn't count as an extension: ("a.txt", 1) gives "a (1).txt", and
        // (".bashrc", 2) gives ".bashrc (2)".
        val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
        return "${name.substring(0, dot)} ($n)${name.substring(dot)}"
    }

    /** True when a ':' appears outside brackets, as in scp-style `host:path` targets. */
    fun unsupported(destination: String): Boolean {
        // Colons inside brackets, as in "[::1]", are ignored; "host:path" returns true.
        var bracketed = false
        for (ch in destination) when (ch) {
            '[' -> bracketed = true
            ']' -> bracketed = false
            ':' -> if (!bracketed) return true
        }
        return false
    }
}
