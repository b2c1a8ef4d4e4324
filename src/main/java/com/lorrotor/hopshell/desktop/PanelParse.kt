package com.lorrotor.hopshell.desktop

import java.io.ByteArrayOutputStream
import java.nio.file.Paths

/**
 * Pure, I/O-free parsing of remote command output for the panels, plus the path lookup on
 * terminal lines. Every parse here is a plain function over the text, so all of it can be
 * unit-tested without a live session.
 */
object PanelParse {

    // Synology entries the shell listing may show but SFTP may leave out.
    private val sftpHidden = setOf("@eaDir", "#recycle", "#snapshot")

    // Markers before the real folder path and before its listing in the payload output.
    const val REAL_MARK = "__BINKLINE_REAL__"
    const val LS_MARK = "__BINKLINE_LS__"

    /** Folder-identity check: the SFTP listing must equal the shell listing once the
     *  Synology entries that SFTP did not list are dropped from the shell side. */
    fun sameFolder(sftp: List<String>, shell: Set<String>): Boolean {
        // Order is ignored and duplicate names collapse, so only membership is compared.
        val listed = sftp.toSet()
        // Only the hidden entries SFTP left out are dropped from the shell side. With SFTP [a] and
        // shell {a, @eaDir}, both sides reduce to {a}. If SFTP does list @eaDir, the shell must
        // list it too.
        return listed == shell - (sftpHidden - listed)
    }

    /** The real folder path after [REAL_MARK] and the non-empty listing lines after [LS_MARK];
     *  null when a marker is missing or the path is not absolute. */
    fun realListing(out: String): Pair<String, Set<String>>? {
        // With no REAL_MARK this is empty, so the LS_MARK check below fails and the result is
        // null.
        val body = out.substringAfter(REAL_MARK + "\n", "")
            .takeIf { it.contains("\n${LS_MARK}\n") || it.endsWith("\n${LS_MARK}") }
            ?: return null
        // The first line after REAL_MARK must be the absolute path; a relative or empty one is
        // rejected.
        val real = body.substringBefore("\n").takeIf { it.startsWith("/") } ?: return null
        // The rest of the marker line comes out as an empty first line, which the filter drops. An
        // empty listing gives an empty set, not null.
        val entries = body.substringAfter("\n${LS_MARK}", "")
            .lines().filter { it.isNotEmpty() }
        return real to entries.toSet()
    }

    /** The SFTP path of a Synology /volumeN physical path, without the volume prefix. */
    fun synologySftp(real: String): String? =
        Regex("/volume[0-9]+(/[^/].*)").matchEntire(real)?.groupValues?.get(1)?.trimEnd('/')

    /** `lsof -F n` output: only the name (`n`) lines count as answers, and anything
     *  non-printable is binary junk that must not become a cd target. */
    fun lsofCwd(out: String): String? =
        out.lineSequence().firstOrNull { it.startsWith("n/") }?.substring(1)
            ?.takeIf { it.none(Char::isISOControl) }

    data class Change(val code: String, val path: String, val from: String? = null)
    data class GitStatus(
        val branch: String?,    // null when HEAD is detached
        val upstream: String?,
        val ahead: Int,
        val behind: Int,
        val changes: List<Change>,
    )

    /** `git status --porcelain -b` output: a `## ` branch header, then `XY path` lines;
     *  C-quoted paths are unescaped in [path]. */
    fun gitStatus(out: String): GitStatus {
        var branch: String? = null
        var upstream: String? = null
        var ahead = 0
        var behind = 0
        val changes = mutableListOf<Change>()
        for (line in out.lineSequence()) {
            if (line.startsWith("## ")) {
                val head = line.removePrefix("## ")
                // Counts come from a trailing bracket, e.g. "main...origin/main [ahead 2, behind
                // 1]" gives ahead 2 and behind 1. A missing count stays 0.
                val counts = Regex("""\[(.*)]$""").find(head)?.groupValues?.get(1).orEmpty()
                ahead = Regex("ahead (\\d+)").find(counts)?.groupValues?.get(1)?.toInt() ?: 0
                behind = Regex("behind (\\d+)").find(counts)?.groupValues?.get(1)?.toInt() ?: 0
                // For a branch with an upstream, this is the "branch...upstream" text before the
                // counts.
                val names = head.substringBefore(" [")
                when {
                    names.startsWith("No commits yet on ") -> branch = names.removePrefix("No commits yet on ")
                    names.startsWith("Initial commit on ") -> branch = names.removePrefix("Initial commit on ")
                    names.startsWith("HEAD (no branch)") -> branch = null
                    "..." in names -> {
                        branch = names.substringBefore("...")
                        upstream = names.substringAfter("...")
                    }
                    else -> branch = names
                }
                continue
            }
            // A line must have at least one path character after "XY ".
            if (line.length < 4 || line[2] != ' ') continue       // "XY path", XY exactly two codes
            val code = line.substring(0, 2)
            val renamed = code[0] == 'R' || code[0] == 'C'
            // Only rename and copy lines stop at the arrow. Other paths run to the end of the line
            // even if they contain " -> ".
            val (first, after) = path(line, 3, renamed) ?: continue
            // A quoted old path ends at its closing quote, so the arrow is looked for right after
            // it.
            if (renamed && line.startsWith(" -> ", after)) {
                // Renames and copies read "from -> to"; the old path becomes the change's "from".
                val (to, _) = path(line, after + 4, false) ?: continue
                changes += Change(code, to, first)
            } else changes += Change(code, first)
        }
        return GitStatus(branch, upstream, ahead, behind, changes)
    }

    /** The path starting at [i] and the index after it: bare text runs to the " -> " separator
     *  (only when [stopAtArrow]) or the end; `"..."` decodes git's C-quoting. */
    private fun path(line: String, i: Int, stopAtArrow: Boolean): Pair<String, Int>? {
        if (i >= line.length) return null
        if (line[i] != '"') {
            var end = line.length
            if (stopAtArrow) line.indexOf(" -> ", i).let { if (it >= 0) end = it }
            return line.substring(i, end) to end
        }
        // Bytes are gathered first so that octal escapes of a multi-byte character decode
        // together. For example, \303\251 becomes é.
        val raw = ByteArrayOutputStream()
        var j = i + 1
        while (j < line.length) {
            val c = line[j]
            if (c == '"') return String(raw.toByteArray(), Charsets.UTF_8) to j + 1
            if (c == '\\' && j + 1 < line.length) {
                val esc = line[j + 1]
                // A leading digit of 0 to 3 keeps the value at or below 0377, so it fits in one
                // byte.
                if (esc in '0'..'3' && j + 3 < line.length) {   // octal byte escape, e.g. \303
                    val oct = line.substring(j + 1, j + 4)
                    if (oct.all { it in '0'..'7' }) {
                        raw.write(oct.toInt(8))
                        j += 4
                        continue
                    }
                }
                raw.write(when (esc) {
                    'n' -> '\n'
                    't' -> '\t'
                    'r' -> '\r'
                    'a' -> 7.toChar()
                    'b' -> 8.toChar()
                    'f' -> 12.toChar()
                    'v' -> 11.toChar()
                    else -> esc                                 // escaped quote, backslash, anything odd
                }.code)
                j += 2
            } else if (c.isHighSurrogate() && j + 1 < line.length && line[j + 1].isLowSurrogate()) {
                // Pairs must stay intact: a lone surrogate would encode as a replacement
                // character, so one emoji would turn into two.
                raw.write(line.substring(j, j + 2).toByteArray(Charsets.UTF_8))
                j += 2
            } else {
                raw.write(line.substring(j, j + 1).toByteArray(Charsets.UTF_8))
                j++
            }
        }
        return null                                             // unterminated quote: discard the line
    }

    /**
     * The path around [col] (0-based) on a terminal [line]. A quoted span around the click
     * wins first, so quoted paths with spaces are not cut at the whitespace; otherwise the
     * whitespace-delimited word (escaped spaces included) is taken and cleaned.
     */
    fun pathAt(line: String, col: Int): String? {
        // A column off the line, including any column on an empty line, gives null.
        if (col !in line.indices) return null
        // Single-quoted spans are searched before double-quoted ones.
        for (q in listOf('\'', '"')) {
            var open = -1
            for (i in line.indices) {
                if (!isQuoteAt(line, i, q)) continue
                if (open < 0) open = i                      // opening quote
                else {
                    // The click lies inside this quoted span.
                    if (open + 1 <= col && col < i) {
                        val p = line.substring(open + 1, i).trim()
                        return lineSuffix(p).takeIf { it.isNotEmpty() }
                    }
                    // Quotes pair in order, so the next quote opens a new span.
                    open = -1
                }
            }
        }
        // A click on bare whitespace finds no word.
        if (!isInWord(line, col)) return null
        var s = col
        while (s > 0 && isInWord(line, s - 1)) s--
        var e = col
        while (e + 1 < line.length && isInWord(line, e + 1)) e++
        return clean(line.substring(s, e + 1).replace("\\ ", " "))
    }

    // An unescaped quote character; a ' between two letters or digits is an apostrophe
    // (can't) and does not count as a quote.
    private fun isQuoteAt(line: String, i: Int, q: Char): Boolean =
        line[i] == q &&
            (i <= 0 || line[i - 1] != '\\') &&
            (q != '\'' || i <= 0 || i + 1 >= line.length ||
                !line[i - 1].isLetterOrDigit() || !line[i + 1].isLetterOrDigit())

    // Part of a word: anything but whitespace, or a backslash-escaped whitespace character.
    private fun isInWord(line: String, i: Int): Boolean {
        if (!line[i].isWhitespace()) return true
        // Only a backslash directly before the whitespace joins it to the word, e.g. "my\ file".
        return i > 0 && line[i - 1] == '\\'
    }

    // Strips surrounding brackets, punctuation and quotes, a :line[:col] suffix and trailing
    // dots; null when nothing is left.
    private fun clean(word: String): String? {
        // Brackets go first so "app.log:52:)" still loses its line suffix.
        val s = lineSuffix(word.trim('(', '[', '{', '<', ')', ']', '}', '>', ',', ';', '\'', '"', '`')).trimEnd('.')
        // A word of only brackets or punctuation, such as "()", leaves nothing and yields null.
        return s.takeIf { it.isNotEmpty() }
    }

    // Compiler/grep output prints path:line[:col]; cd'ing onto "app.log:52" finds nothing.
    private fun lineSuffix(word: String): String =
        word.replace(Regex(":\\d+(:\\d+)?:?$"), "").trimEnd(':')

    /**
     * "~" and "~/x" use home, absolute paths pass through, and relative paths need a folder. For
     * example, "../logs" in "/srv/app" becomes "/srv/logs".
     */
    fun resolve(path: String, folder: String?, home: String): String? = when {
        path == "~" -> home
        path.startsWith("~/") -> home + path.substring(1)
        path.startsWith("/") -> path
        folder != null -> Paths.get(folder).resolve(path).normalize().toString()
        else -> null
    }
}
