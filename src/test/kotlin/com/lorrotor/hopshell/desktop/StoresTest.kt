/*
 * Saves and reloads the app's stored lists in a temporary settings folder, and feeds each parser
 * text in which only the first line is valid. The WorkspaceTags checks stay in memory: setting,
 * renaming and dropping tags, encoding them to text and back, and the three sort orders with their
 * group headers. FolderStore.used is checked as it builds the most-recent-first, capped list for
 * each host.
 */
package com.lorrotor.hopshell.desktop

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The saved lists the app keeps under its folder: hosts, tags and sort, quick commands, recent folders. */
class StoresTest {
    init {
        // The property is set in init, before any store is touched, so each instance saves into a
        // fresh temporary folder.
        System.setProperty("hopshell.dir", Files.createTempDirectory("binkline-stores").toString())
    }

    @Test
    fun `saved hosts come back, and bad or repeated lines are dropped`() {
        val hosts = listOf(HostProfile("box", "me@box.lan", 2222), HostProfile("pi", "pi"))
        HostStore.save(hosts)
        assertEquals(hosts, HostStore.load())
        // Lines are tab-separated name, target and port. Only `a\tx\t` survives, with an empty
        // port. The rest are dropped: a target starting with `-`, a port that isn't a number, port
        // 70000, a repeated name a, a line with one field, and a line with four fields.
        val parsed = HostStore.parse("a\tx\t\nb\t-x\t\nc\tx\tport\nd\tx\t70000\na\ty\t22\none\ne\tx\t1\textra\n")
        assertEquals(listOf(HostProfile("a", "x")), parsed)
    }

    @Test
    fun `tags and sort survive a save, follow a rename and leave with their host`() {
        val lav = WorkspaceTag("lavender", "api")
        var state = WorkspaceTags.State(sort = WorkspaceSort.TAG)
            .set("local", "main", lav)
            .set("box", "main", WorkspaceTag("mint"))
        TagStore.save(state)
        assertEquals(state, TagStore.load())
        // A rename moves the tag to the new session name and clears the old key.
        state = state.rename("local", "main", "web")
        assertEquals(lav, state.tagOf("local", "web"))
        assertNull(state.tagOf("local", "main"))
        // dropHost removes every key for that host and leaves the keys of other hosts.
        assertEquals(setOf(WorkspaceTags.Key("box", "main")), state.dropHost("local").tags.keys)
        // An unknown colour is refused; a bad entry in a blob is skipped without losing the rest.
        assertTrue(runCatching { state.set("local", "x", WorkspaceTag("red")) }.isFailure)
        // Changing box's colour to the unknown "red" in the encoded text makes decode skip only
        // that entry.
        val blob = WorkspaceTags.encode(state).replace("=mint", "=red")
        assertEquals(setOf(WorkspaceTags.Key("local", "web")), WorkspaceTags.decode(blob).tags.keys)
        // A blob holding only the version line decodes to the empty default state.
        assertEquals(WorkspaceTags.State(), WorkspaceTags.decode("v=2\n"))
    }

    @Test
    fun `sorting by tag groups named, colour-only and untagged, by name open first, by recent activity`() {
        fun s(name: String, activity: Long = 0) = TmuxSession("$" + name, name, 0, 1, false, activity)
        val tags = mapOf("b" to WorkspaceTag("rose", "x"), "c" to WorkspaceTag("mint"))
        // Activity values are a 3, c 1, b 2 and D 4. b has a named tag and c has a colour-only
        // tag.
        val items = listOf(s("a", 3), s("c", 1), s("b", 2), s("D", 4))
        fun order(sort: WorkspaceSort, open: Set<String> = emptySet()) =
            WorkspaceTags.sort(items, sort, { it }, { tags[it.name] }, { it.name in open }).map { it.name }
        // The named tag b comes first, then the colour-only c, then the untagged a and D.
        assertEquals(listOf("b", "c", "a", "D"), order(WorkspaceSort.TAG))
        // The open session c comes first. The rest follow by name with case ignored, since D comes
        // after b.
        assertEquals(listOf("c", "a", "b", "D"), order(WorkspaceSort.NAME, setOf("c")))
        // Sessions are ordered by activity from highest down: 4, 3, 2, 1.
        assertEquals(listOf("D", "a", "b", "c"), order(WorkspaceSort.RECENT))
        // A named tag's header is its name, a colour-only tag shows the colour capitalised, and no
        // tag shows "No tag".
        assertEquals(listOf("x", "Mint", "No tag"), listOf(tags["b"], tags["c"], null).map(WorkspaceTags::header))
    }

    @Test
    fun `quick commands keep the first of a name and drop invalid lines`() {
        val list = listOf(QuickCommand("logs", "tail -f {file}", autoRun = true), QuickCommand("ls", "ls -la"))
        QuickCommandStore.save(list)
        assertEquals(list, QuickCommandStore.load())
        // Fields are name, flag and command. The second a is dropped because the first one is
        // kept. Flag 2, a blank command and an empty name are also rejected.
        assertEquals(
            listOf(QuickCommand("a", "one")),
            QuickCommandStore.parse("a\t0\tone\na\t1\ttwo\nb\t2\tx\nc\t1\t \n\t0\tx\n"),
        )
    }

    @Test
    fun `recent folders are per host, most recent first, capped`() {
        var all = emptyMap<String, List<String>>()
        // After /a to /f the list is f, e, d, c, b, a. The trimmed " /c " moves c to the front,
        // giving c, f, e, d, b, a, and the cap of five drops /a.
        for (f in listOf("/a", "/b", "/c", "/d", "/e", "/f", " /c ")) all = FolderStore.used(all, "box", f)
        all = FolderStore.used(all, "local", "/x")
        FolderStore.save(all)
        assertEquals(mapOf("box" to listOf("/c", "/f", "/e", "/d", "/b"), "local" to listOf("/x")), FolderStore.load())
        // An empty host and a blank folder are dropped. Only the first tab splits a line, so the
        // folder keeps "a\tb".
        assertEquals(mapOf("h" to listOf("a\tb")), FolderStore.parse("\tx\nh\t \nh\ta\tb\n"))
    }
}
