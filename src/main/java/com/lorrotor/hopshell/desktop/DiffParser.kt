/*
 * Turns captured shell output into a diff result: an optional directory line, per-file git patch
 * blocks, an untracked-file section after a marker, and a closing end line holding two exit codes
 * and a submodule flag. parse normalizes line endings, peels off the end line and the untracked
 * section, then cuts the rest at each "diff --git " line and hands every block to file. file reads
 * the header lines for paths and status and groups the rest into hunks. reviewText concatenates
 * the raw patches under a character budget.
 */
package com.lorrotor.hopshell.desktop

/**
 * Parses the capture protocol into typed files + hunks.
 */
object DiffParser {
  const val NOT_GIT = "__HOPSHELL_NOT_GIT__"
  const val DIR = "__HOPSHELL_DIR__ "
  const val UNTRACKED = "__HOPSHELL_UNTRACKED__"
  const val NAME = "?? "
  const val END = "__HOPSHELL_END__"
  /**
   * Names are filtered first, then only the first this many are kept.
   */
  const val MAX_UNTRACKED = 50

  enum class Status(val label: String) {
    ADDED("new"),
    DELETED("deleted"),
    MODIFIED("changed"),
    RENAMED("renamed"),
    BINARY("binary"),
  }

  data class Hunk(val header: String, val lines: List<String>)
  data class FileDiff(
    val path: String,
    val oldPath: String?,
    val status: Status,
    val adds: Int,
    val dels: Int,
    val hunks: List<Hunk>,
    /** Full patch text for this file. */
    val raw: String,
  )
  data class Result(
    val dir: String,
    val notGit: Boolean,
    val files: List<FileDiff>,
    val untracked: List<String>,
    val truncated: Boolean,
    val failed: Int? = null,
    val submodules: Boolean = false,
  ) {
    val adds get() = files.sumOf { it.adds }
    val dels get() = files.sumOf { it.dels }
  }

  fun parse(text: String): Result {
    val lines = text.replace("\r\n", "\n").split('\n')
    return if (lines.firstOrNull() == NOT_GIT) {
      // The second line, if present, becomes the directory; otherwise it is empty.
      Result(lines.getOrNull(1).orEmpty(), notGit = true, files = emptyList(), untracked = emptyList(), truncated = false)
    } else {
      val dir = lines.firstOrNull()?.takeIf { it.startsWith(DIR) }?.removePrefix(DIR).orEmpty()
      // The end line must be the last non-empty line and match in full, e.g. END + " 0 128 1"
      // gives failed = 128 and submodules = true; without it the whole text is payload and the
      // result is truncated.
      val last = lines.indexOfLast { it.isNotEmpty() }
      val end = lines.getOrNull(last)
        ?.let { Regex(Regex.escape(END) + """ (\d+) (\d+) ([01])""").matchEntire(it) }
      val payload = if (end != null) lines.subList(0, last) else lines
      // The last marker is used, so an identical line earlier stays in the diff body.
      val mark = payload.indexOfLast { it == UNTRACKED }
      val body = payload.subList(
        if (payload.firstOrNull()?.startsWith(DIR) == true) 1 else 0,
        if (mark >= 0) mark else payload.size,
      )
      val untracked = if (mark >= 0) {
        payload.drop(mark + 1).filter { it.startsWith(NAME) && it.length > NAME.length }
          .map { it.removePrefix(NAME) }.take(MAX_UNTRACKED)
      } else {
        emptyList()
      }
      // Each block runs from one diff header to the next; lines before the first header are
      // dropped.
      val starts = body.indices.filter { body[it].startsWith("diff --git ") }
      val files = starts.mapIndexed { i, s -> file(body.subList(s, starts.getOrNull(i + 1) ?: body.size)) }
      Result(
        dir, notGit = false, files, untracked, truncated = end == null,
        failed = end?.groupValues?.subList(1, 3)?.map { it.toInt() }?.firstOrNull { it != 0 },
        submodules = end?.groupValues?.get(3) == "1",
      )
    }
  }

  /**
   * Joins whole file patches into one string capped at [cap] chars. Files
   * beyond the cap are omitted; a single file larger than the cap is cut to
   * its first [cap] chars.
   */
  fun reviewText(files: List<FileDiff>, cap: Int = 16_000): String {
    val sb = StringBuilder()
    for (f in files) {
      val next = (if (sb.isEmpty()) "" else "\n") + f.raw
      // The newline separator counts against the cap.
      if (sb.length + next.length > cap) {
        if (sb.isEmpty()) sb.append(f.raw.take(cap)) // single huge file: prefix only
        break
      }
      sb.append(next)
    }
    return sb.toString()
  }

  private fun unquote(path: String) = path.trim().removeSurrounding("\"")

  private fun file(block: List<String>): FileDiff {
    // Header lines are all lines before the first "@@".
    val head = block.takeWhile { !it.startsWith("@@") }
    fun after(prefix: String) = head.firstOrNull { it.startsWith(prefix) }?.let { unquote(it.removePrefix(prefix)) }
    val oldPath = after("rename from ")
    // Rename target wins, then the new side, then the old side, skipping /dev/null.
    val path = after("rename to ")
      ?: after("+++ ")?.takeIf { it != "/dev/null" }?.removePrefix("b/")
      ?: after("--- ")?.takeIf { it != "/dev/null" }?.removePrefix("a/")
      ?: unquote(block.first().substringAfterLast(" b/", block.first().removePrefix("diff --git ")))
    val binary = head.any { it.startsWith("Binary files ") || it == "GIT binary patch" }
    // Binary takes precedence over rename, add and delete.
    val status = when {
      binary -> Status.BINARY
      oldPath != null -> Status.RENAMED
      head.any { it.startsWith("new file mode") } -> Status.ADDED
      head.any { it.startsWith("deleted file mode") } -> Status.DELETED
      else -> Status.MODIFIED
    }
    val hunks = mutableListOf<Hunk>()
    var header: String? = null
    var current = mutableListOf<String>()
    // A hunk is closed when the next "@@" arrives and once more after the loop.
    for (line in block.drop(head.size)) {
      if (line.startsWith("@@")) {
        header?.let { hunks.add(Hunk(it, current)) }
        header = line
        current = mutableListOf()
      } else {
        current.add(line)
      }
    }
    header?.let { hunks.add(Hunk(it, current)) }
    val body = hunks.flatMap { it.lines }
    return FileDiff(
      path, oldPath, status,
      adds = body.count { it.startsWith("+") },
      dels = body.count { it.startsWith("-") },
      hunks,
      raw = block.joinToString("\n").trimEnd('\n'),
    )
  }
}
