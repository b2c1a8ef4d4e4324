/*
 * Checks the text parsers against fixed strings: placeholder lookup and filling, a marked diff
 * capture, `git status` porcelain output, a path under a click in terminal text, and folder
 * listings taken from SFTP and the shell. Each test feeds a literal input and compares the parsed
 * fields with expected values. The only shared value is the diff capture, which one test reads and
 * then reuses with its end line cut off.
 */
package com.lorrotor.hopshell.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Placeholders, the diff capture and the panel's git status and path parsing. */
class ParsersTest {
    @Test
    fun `placeholders are found once each and filled, leaving shell and unknown ones`() {
        // `${HOME}` is a shell variable and `{{x}}` has doubled braces, so neither counts as a
        // placeholder. Names come back in the order they first appear, and the repeated `{word}`
        // is listed once.
        val cmd = "grep {word} {file} \${HOME} {{x}} {word} {other}"
        assertEquals(listOf("word", "file", "other"), Placeholders.names(cmd))
        // Both `{word}` occurrences are filled, and `{other}`, which has no value in the map, is
        // left as written.
        assertEquals(
            "grep a b.txt \${HOME} {{x}} a {other}",
            Placeholders.fill(cmd, mapOf("word" to "a", "file" to "b.txt")),
        )
        // A value that contains a newline makes fill throw instead of returning a string.
        assertTrue(runCatching { Placeholders.fill(cmd, mapOf("word" to "a\nb")) }.isFailure)
    }

    /**
     * Four file sections follow the folder line: a modification with two hunks, a rename with no
     * hunks, a deletion, and a new binary file. The untracked section has an empty `?? ` line, and
     * the capture closes with an end line.
     */
    private val diff = """
        __HOPSHELL_DIR__ /srv/app
        diff --git a/src/x.kt b/src/x.kt
        index 1..2 100644
        --- a/src/x.kt
        +++ b/src/x.kt
        @@ -1,2 +1,2 @@
        -old
        +new
         same
        @@ -9 +9,2 @@
        +more
        diff --git a/old.txt b/new.txt
        similarity index 90%
        rename from old.txt
        rename to new.txt
        diff --git a/gone.txt b/gone.txt
        deleted file mode 100644
        --- a/gone.txt
        +++ /dev/null
        @@ -1 +0,0 @@
        -bye
        diff --git a/img.png b/img.png
        new file mode 100644
        Binary files /dev/null and b/img.png differ
        __HOPSHELL_UNTRACKED__
        ?? notes.md
        ?? 
        __HOPSHELL_END__ 0 1 1
    """.trimIndent()

    @Test
    fun `a diff capture gives files with status, counts and hunks`() {
        val r = DiffParser.parse(diff)
        assertEquals("/srv/app", r.dir)
        // Each path comes from the new side. A deletion keeps gone.txt rather than /dev/null, and
        // a new binary file is reported as BINARY, not as added.
        assertEquals(
            listOf(
                "src/x.kt" to DiffParser.Status.MODIFIED, "new.txt" to DiffParser.Status.RENAMED,
                "gone.txt" to DiffParser.Status.DELETED, "img.png" to DiffParser.Status.BINARY,
            ),
            r.files.map { it.path to it.status },
        )
        assertEquals("old.txt", r.files[1].oldPath)
        assertEquals(2, r.files[0].hunks.size)
        // Adds are "+new" and "+more", and dels are "-old" and "-bye", so the count is 2 to 2; the
        // `+++` and `---` header lines are not counted.
        assertEquals(2 to 2, r.adds to r.dels)
        // The empty `?? ` line gives no entry.
        assertEquals(listOf("notes.md"), r.untracked)
        assertEquals(1, r.failed)
        assertTrue(r.submodules)
        assertFalse(r.truncated)
        // Without the end line the capture was cut short; a folder outside git says so.
        assertTrue(DiffParser.parse(diff.substringBeforeLast("\n")).truncated)
        assertTrue(DiffParser.parse("__HOPSHELL_NOT_GIT__\n/tmp").notGit)
        // Review text stops at the first file past the cap; a lone huge file is cut.
        val files = r.files
        // With a cap of the first file's length plus 5, the first file fits but the second does
        // not, so only the first file's text is returned.
        assertEquals(files[0].raw, DiffParser.reviewText(files, files[0].raw.length + 5))
        // A cap of 10 is shorter than the first file, so that file is cut to its first 10
        // characters.
        assertEquals(files[0].raw.take(10), DiffParser.reviewText(files, 10))
    }

    @Test
    fun `git status reads branch, counts, renames and quoted paths`() {
        // The input holds a branch header with upstream, ahead and behind counts, a plain change,
        // a rename using ` -> `, a quoted path with octal escapes and escaped quotes, a malformed
        // `xx` line, and an unterminated quote.
        val st = PanelParse.gitStatus(
            "## main...origin/main [ahead 2, behind 1]\n M src/a.kt\nR  old name -> new name\n" +
                "?? \"caf\\303\\251 \\\"q\\\".txt\"\nxx\n M \"unterminated\n"
        )
        assertEquals("main" to "origin/main", st.branch to st.upstream)
        assertEquals(2 to 1, st.ahead to st.behind)
        // Only three changes come back, so the malformed and unterminated lines are dropped. The
        // octal escapes are read as UTF-8 bytes, which gives é, and the rename's old path goes
        // into the third field.
        assertEquals(
            listOf(
                PanelParse.Change(" M", "src/a.kt"),
                PanelParse.Change("R ", "new name", "old name"),
                PanelParse.Change("??", "café \"q\".txt"),
            ),
            st.changes,
        )
        // A detached HEAD gives a null branch, while an unborn branch still gives its name.
        assertNull(PanelParse.gitStatus("## HEAD (no branch)\n").branch)
        assertEquals("dev", PanelParse.gitStatus("## No commits yet on dev\n").branch)
    }

    @Test
    fun `a path is found under a click, quoted or escaped, and resolved against the folder`() {
        // Index 12 falls inside src/app.kt, and the parentheses and `:12:3` are dropped. Index 40
        // falls inside the quoted name, and index 50 is the backslash that joins `a b.log`. Index
        // 8 is a space, so it gives null, and 500 is past the end of the line.
        val line = "error at (src/app.kt:12:3), see 'my file.txt' or a\\ b.log don't"
        assertEquals("src/app.kt", PanelParse.pathAt(line, 12))
        assertEquals("my file.txt", PanelParse.pathAt(line, 40))
        assertEquals("a b.log", PanelParse.pathAt(line, 50))
        assertNull(PanelParse.pathAt(line, 8))
        assertNull(PanelParse.pathAt(line, 500))
        // A relative path resolves against the folder, and `~` uses the home folder even when
        // there is no folder. A relative path with no folder gives null.
        assertEquals("/srv/logs", PanelParse.resolve("../logs", "/srv/app", "/home/me"))
        assertEquals("/home/me/x", PanelParse.resolve("~/x", null, "/home/me"))
        assertNull(PanelParse.resolve("x", null, "/home/me"))
    }

    @Test
    fun `a folder's listing is matched across SFTP and the shell`() {
        // Lines before the first marker are skipped. The line after `__BINKLINE_REAL__` is the
        // real path, and the lines after `__BINKLINE_LS__` are the entries.
        val out = "junk\n__BINKLINE_REAL__\n/volume1/share/x\n__BINKLINE_LS__\na\n@eaDir\n"
        val (real, entries) = PanelParse.realListing(out)!!
        // The leading /volume1 segment is removed to form the SFTP path.
        assertEquals("/share/x", PanelParse.synologySftp(real))
        // The @eaDir entry on the shell side does not stop the two listings from matching.
        assertTrue(PanelParse.sameFolder(listOf("a"), entries))
        // An extra entry on the SFTP side makes the listings differ.
        assertFalse(PanelParse.sameFolder(listOf("a", "b"), entries))
        // A real path that is not absolute makes the whole listing null.
        assertNull(PanelParse.realListing("__BINKLINE_REAL__\nrel\n__BINKLINE_LS__\n"))
        // In lsof field output, the `n` line after `fcwd` carries the working folder.
        assertEquals("/home/me", PanelParse.lsofCwd("p12\nfcwd\nn/home/me\n"))
    }
}
