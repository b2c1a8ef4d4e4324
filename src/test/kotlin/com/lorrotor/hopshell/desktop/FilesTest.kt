/*
 * Tests the Files page over ssh to a loopback sshd, plus the right panel, View changes and notes,
 * through the same actions the app uses. connect opens a login shell to bring the connection up,
 * adds the host to the registry, waits for a poll to mark it connected, and browses to a fresh
 * temp folder that serves as the remote side. Transfers are watched on files.fileViews[host.id]
 * through percent, transfer, replace and failed, each awaited with until. cleanUp ends the shell
 * with exit, waits for it, disconnects the host and deletes the temp folders.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Files page over the loopback sshd, the right panel, View changes and notes, as the app joins them. */
class FilesTest : TestWindow("files") {
    /**
     * The same machine reached over ssh, so remote files can be prepared and checked with
     * java.io.File.
     */
    private val host = SshHost(HostProfile("files-loopback", "localhost", 2222))
    private val remote = Files.createTempDirectory("binkline-remote").toFile()
    /**
     * Kept so cleanUp can end the login shell opened in connect; it stays null if connect never
     * ran.
     */
    private var shell: com.pty4j.PtyProcess? = null

    @AfterTest
    override fun cleanUp() {
        super.cleanUp()
        // The login shell ends by itself, never killed while it starts; then the master goes.
        shell?.let { it.outputStream.write("exit\r".toByteArray()); it.outputStream.flush(); it.waitFor(90, TimeUnit.SECONDS); host.disconnect() }
        listOf(remote, downloads, dir).forEach { it.deleteRecursively() }
    }

    /**
     * Looked up again on each access, so until loops see this host's current view.
     */
    private val view get() = files.fileViews[host.id]

    /** The loopback host connected and in the registry, its Files page open on [remote]. */
    private fun connect() {
        shell = host.openShell()
        // isConnected turns true only once the opened shell has brought the connection up.
        until("the master") { host.isConnected() }
        edt { registry.hosts += host }
        until("the poll") { registry.states[host.id]?.connected == true }
        edt { actions.showFiles(host) }
        // Showing Files first lists the home folder, and its path must be set before browsing
        // anywhere else.
        until("home") { view?.path != null }
        // Browsing an entry named remote.name from its parent folder is how the page enters that
        // folder.
        edt { actions.browse(host, remote.parent, Sftp.Entry('d', 0, "", remote.name)) }
        until("the folder") { view?.path == remote.path }
    }

    @Test
    fun `the Files page lists a folder the test made, opens its subfolder and goes up`() {
        File(remote, "sub").mkdir()
        File(remote, "sub/inner.txt").writeText("x")
        File(remote, "top.txt").writeText("hello")
        connect()
        assertEquals(Page.Files, app.page.value)
        // The folder comes before the file in the listing, and top.txt's size is 5 bytes for
        // "hello".
        assertEquals(listOf('d' to "sub", '-' to "top.txt"), view!!.entries.map { it.type to it.name })
        assertEquals(5L, view!!.entries[1].size)
        edt { actions.browse(host, remote.path, view!!.entries[0]) }
        until("sub") { view?.path == "${remote.path}/sub" }
        assertEquals(listOf("inner.txt"), view!!.entries.map { it.name })
        // An entry named ".." goes up one level.
        edt { actions.browse(host, view!!.path!!, Sftp.Entry('d', 0, "", "..")) }
        until("up") { view?.path == remote.path }
        // A missing folder sets failed, but the path stays on the last good folder.
        edt { actions.browse(host, remote.path, Sftp.Entry('d', 0, "", "gone")) }
        until("the failure") { view?.failed != null }
        assertEquals(remote.path, view!!.path)
    }

    @Test
    fun `a download reports progress and lands in the downloads folder under a free name`() {
        // 4 MB whose bytes cycle through 0..250, so the content check catches shifted or dropped
        // chunks.
        val bytes = ByteArray(4_000_000) { (it % 251).toByte() }
        File(remote, "data.bin").writeBytes(bytes)
        // A data.bin already in downloads forces the free-name rule, which yields data (1).bin.
        File(downloads, "data.bin").writeText("already here")
        // A slow link, so the progress between start and end shows.
        files.fileClients[host] = SftpClient(host, downloads, bandwidthKbps = 16_000)
        connect()
        val seen = mutableSetOf<Int>()
        edt { actions.download(host, view!!.entries.single()) }
        // Records every percent seen until transfer clears; at least one value strictly between 0
        // and 100 must appear.
        until("the end") { view!!.percent.let { seen += it }; view!!.transfer == null }
        assertTrue(seen.any { it in 1..99 }, "$seen ${view!!.failed}")
        assertNull(view!!.failed)
        assertEquals(File(downloads, "data (1).bin"), files.saved)
        assertTrue(bytes.contentEquals(files.saved!!.readBytes()))
        assertEquals(setOf("data.bin", "data (1).bin"), downloads.list()!!.toSet())
        edt { actions.finder() }
        val opened = File(System.getProperty("user.home"), ".macos-stub/opened")
        // The Finder reveal is recorded in ~/.macos-stub/opened, and the test waits for the open
        // -R line for the saved file.
        until("the Finder") { opened.isFile && "open -R ${files.saved}" in opened.readLines() }
    }

    @Test
    fun `an upload onto a name that is there asks first, and replaces only on yes`() {
        File(remote, "a.txt").writeText("old")
        val local = File(Files.createTempDirectory("binkline-local").toFile(), "a.txt").apply { writeText("new") }
        connect()
        edt { actions.upload(host, local.path) }
        // The upload stops with replace set to a.txt, and the remote file stays untouched until
        // the question is answered.
        until("the question") { view?.replace == "a.txt" }
        assertEquals("old", File(remote, "a.txt").readText())
        // Answering no ends the transfer and keeps the old content.
        edt { actions.answerReplace(host, false) }
        until("the end") { view!!.transfer == null }
        assertEquals("old", File(remote, "a.txt").readText())
        edt { actions.upload(host, local.path) }
        until("the question again") { view?.replace == "a.txt" }
        edt { actions.answerReplace(host, true) }
        until("the end again") { view!!.transfer == null }
        assertNull(view!!.failed)
        assertEquals("new", File(remote, "a.txt").readText())
        // Only the file is left, no part of it.
        assertEquals(listOf("a.txt"), remote.list()!!.toList())
        local.parentFile.deleteRecursively()
    }

    @Test
    fun `cancel stops a download and an upload waiting to replace, leaving nothing behind`() {
        File(remote, "big.bin").writeBytes(ByteArray(8_000_000))
        File(remote, "big.txt").writeText("old")
        val local = File(Files.createTempDirectory("binkline-local").toFile(), "big.txt").apply { writeText("new") }
        // The slow client keeps the 8 MB download running long enough to cancel it midway.
        files.fileClients[host] = SftpClient(host, downloads, bandwidthKbps = 16_000)
        connect()
        edt { actions.download(host, view!!.entries.first { it.name == "big.bin" }) }
        until("progress") { view!!.percent > 0 }
        edt { actions.cancelTransfer(host) }
        // Cancel clears transfer at once, but the client may still be winding down, hence the wait
        // for busy() to turn false.
        assertNull(view!!.transfer)
        until("the client") { !files.client(host).busy() }
        // A cancelled download leaves no partial file and sets no saved file.
        assertTrue(downloads.list()!!.isEmpty())
        assertNull(files.saved)
        edt { actions.upload(host, local.path) }
        until("the question") { view?.replace == "big.txt" }
        edt { actions.cancelTransfer(host) }
        until("the client again") { !files.client(host).busy() }
        assertEquals("old", File(remote, "big.txt").readText())
        // The upload's partial file is removed asynchronously, so the listing is polled until only
        // the two original files remain.
        until("the part removed") { remote.list()!!.toSet() == setOf("big.bin", "big.txt") }
        assertNull(view!!.failed)
        local.parentFile.deleteRecursively()
    }

    /** A git repo with a changed and a new file, and a workspace in it. */
    private fun repo(): Pair<File, TmuxSession> {
        // Each git call runs in remote and must exit 0, so a failing step fails the test at once.
        fun git(vararg args: String) = assertEquals(0, ProcessBuilder(listOf("git", "-C", remote.path) + args).start().waitFor())
        git("init", "-q")
        File(remote, "f.txt").writeText("one\ntwo\n")
        git("add", ".")
        // The identity is given per command, so the commit works without any global git config.
        git("-c", "user.email=t@t", "-c", "user.name=t", "commit", "-qm", "start")
        // After the commit f.txt changes one line and u.txt is new, giving one modified file and
        // one untracked file.
        File(remote, "f.txt").writeText("one\n2\n")
        File(remote, "u.txt").writeText("new")
        val name = "bl-files-${System.nanoTime() % 1_000_000}"
        made += name
        // The workspace starts in the repo folder, so its panes report that folder.
        LocalHost.exec("tmux new-session -d -s $name -c ${remote.path}")
        var session: TmuxSession? = null
        until("the poll") { session = registry.states[LocalHost.id]?.workspaces?.firstOrNull { it.session.name == name }?.session; session != null }
        return remote to session!!
    }

    @Test
    fun `the panel follows a workspace tab into its folder and lists its git changes`() {
        val (dir, session) = repo()
        edt { actions.openWorkspace(LocalHost, session) }
        until("the tab") { app.tabs.size == 1 }
        edt { actions.panelView(PanelView.CHANGES) }
        // The tab's tmux client tells its folder once the attach has recorded it.
        var asked = 0L
        until("the changes") {
            // Refreshes the panel at most once a second while waiting, since the folder is known
            // only after the attach records it.
            if (System.currentTimeMillis() - asked > 1_000) { asked = System.currentTimeMillis(); edt { actions.panelRefresh() } }
            app.panel.data.git is GitView.Status
        }
        assertEquals(PanelView.CHANGES, app.prefs.value.panel)
        assertEquals(dir.path, app.panel.data.folder)
        val git = app.panel.data.git as GitView.Status
        assertEquals(dir.path, git.root)
        // Git's short status codes: " M" for the modified tracked file and "??" for the untracked
        // one.
        assertEquals(listOf(" M" to "f.txt", "??" to "u.txt"), git.status.changes.map { it.code to it.path })
        // Files lists the same folder; dot-files are for the view to hide.
        edt { actions.panelView(PanelView.FILES) }
        until("the listing") { app.panel.data.listing != null }
        assertEquals(listOf(".git", "f.txt", "u.txt"), app.panel.data.listing!!.entries.map { it.name })
        // Opening a change is View changes, which a free user meets at the gate.
        edt { actions.openChange(LocalHost, git.root, git.status.changes[0]) }
        // The gate shows the Pro page and opens no change view.
        assertEquals(Page.Pro, app.page.value)
        assertTrue(app.changes.isEmpty())
    }

    @Test
    fun `View changes reads a workspace's real diff, and says when the workspace is gone or not in git`() {
        val (dir, session) = repo()
        // readChanges takes the session's name and created time, so it can tell whether the
        // workspace is still the same one.
        val r = app.readChanges(LocalHost, session.name, session.created)
        assertEquals(dir.path, r.dir)
        assertEquals(listOf("f.txt"), r.files.map { it.path })
        // The one replaced line in f.txt counts as one addition and one deletion; u.txt is listed
        // as untracked.
        assertEquals(1 to 1, r.adds to r.dels)
        assertEquals(listOf("u.txt"), r.untracked)
        assertTrue(reviewable(r))
        assertFalse(r.truncated)
        // A created time off by one fails the guard, and the error names the session as gone.
        val gone = runCatching { app.readChanges(LocalHost, session.name, session.created + 1) }
        assertEquals("${session.name} is gone.", gone.exceptionOrNull()?.message)
        val plain = Files.createTempDirectory("binkline-plain").toFile()
        // A folder outside git gives notGit rather than an exception.
        assertTrue(app.readChanges(LocalHost, plain.path, 0L).notGit)
        plain.delete()
    }

    @Test
    fun `a note is saved and loaded per workspace, and one that could not be saved waits for saveDrafts`() {
        val text = mutableStateOf("remember the migration")
        val saved = mutableStateOf("")
        val failed = mutableStateOf(false)
        // Notes are keyed by host id and folder, so another folder or another host id loads as an
        // empty string.
        saveNotesEditor(text, "local", "/srv/a", Notes.fileName("local", "/srv/a"), saved, failed)
        assertEquals("remember the migration", Notes.load("local", "/srv/a"))
        assertEquals("", Notes.load("local", "/srv/b"))
        assertEquals("", Notes.load("ssh:other", "/srv/a"))
        // After a good save, saved matches the text and failed is false.
        assertEquals(text.value to false, saved.value to failed.value)
        // A file where the notes folder belongs makes the save fail.
        File(dir, "notes").deleteRecursively()
        File(dir, "notes").writeText("")
        text.value = "second thought"
        saveNotesEditor(text, "local", "/srv/b", Notes.fileName("local", "/srv/b"), saved, failed)
        // A failed save keeps the last saved text and sets failed.
        assertTrue(failed.value)
        assertEquals("remember the migration", saved.value)
        File(dir, "notes").delete()
        // With the folder path free again, saveDrafts writes the pending draft and leaves drafts
        // empty.
        Notes.saveDrafts()
        assertEquals("second thought", Notes.load("local", "/srv/b"))
        assertTrue(Notes.drafts.isEmpty())
    }
}
