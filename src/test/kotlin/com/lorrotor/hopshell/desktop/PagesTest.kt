/*
 * Checks the main window's pages over the app's real state. Each Page is selected with showPage
 * and rendered offscreen in an ImageComposeScene. Appearance changes are written to settings.tsv
 * and applied to an open terminal, help search and diagnostics are read, and a pairing QR code is
 * generated and then decoded back with ZXing.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The pages of the main window, over the app's own state. */
class PagesTest : TestWindow("pages") {

    @Test
    fun `every page opens from showPage and draws`() {
        for (page in Page.entries) {
            actions.showPage(page)
            assertEquals(page, app.page.value)
            // Rendering offscreen with the app's actions and theme provided throws if a page fails
            // to compose.
            val scene = ImageComposeScene(900, 700) {
                CompositionLocalProvider(LocalActions provides actions) { AppThemeRoot(app.prefs.value) { PageHost(app, page) } }
            }
            scene.render()
            scene.close()
        }
        // Licences: every bundled font has its licence text to show.
        assertEquals(emptyList(), Fonts.licences.filter { Fonts.licence(it.second).isBlank() })
    }

    @Test
    fun `saving appearance writes settings tsv and restyles an open terminal`() {
        SwingUtilities.invokeAndWait { actions.newShell(LocalHost) }
        val end = System.currentTimeMillis() + 15_000
        // Waits up to 15 seconds for the new shell tab; check fails the test on timeout.
        while (app.tabs.isEmpty()) { check(System.currentTimeMillis() < end); Thread.sleep(100) }
        // Any theme other than the current one, so the change is visible.
        val theme = AppThemes.all.first { it.id != app.prefs.value.theme.id }
        SwingUtilities.invokeAndWait { app.savePrefs(app.prefs.value.withAppearance(app.prefs.value.copy(theme = theme, size = 20))) }
        assertTrue("theme\t${theme.id}" in File(dir, "settings.tsv").readLines())
        val widget = app.tabs.single().widget
        // The open widget's background and font size must follow the new prefs without reopening
        // the tab.
        assertEquals(awt(app.prefs.value.terminal.bg), widget.background)
        assertEquals(20, widget.panel.font.size)
    }

    @Test
    fun `help search finds a question and diagnostics name this machine's tmux`() {
        assertTrue(HelpContent.search("Closing the window").flatMap { it.faqs }.any { it.q == "Closing the window or quitting" })
        val version = mutableStateOf<String?>(null)
        runBlocking { loadTmuxVersion(version) }
        val report = diagnostics(app, version.value)
        // The report must name the tmux path and the version loaded just before.
        assertTrue("tmux on This Mac: ${LocalHost.tmuxPath} (${version.value})" in report, report)
        assertTrue(version.value!!.startsWith("tmux "))
    }

    @Test
    fun `two ticked hosts go into the pair code and come back out of it`() = runBlocking {
        val ssh = SshHost(HostProfile("loopback", "localhost", 2222))
        val qr = mutableStateOf<BitMatrix?>(null)
        val problem = mutableStateOf<String?>(null)
        val gen = mutableStateOf(1)
        val checks = androidx.compose.runtime.mutableStateMapOf(LocalHost.id to true, ssh.id to true)
        val mac = Pairing.PairHost(LocalHost.title, "me", "mac.local")
        // Both hosts are ticked, and the result lands in qr or, if no code can be made, in
        // problem.
        pairPageResolve(
            1, listOf(LocalHost, ssh), mac, gen, mutableStateOf(true), mutableStateOf(emptyMap()), LocalHost.title,
            mutableStateOf(emptyList()), LocalHost to "main", checks, qr, problem,
        )
        val m = qr.value ?: error("no code: ${problem.value}")
        // The modules without the two-module margin, as the phone's camera reads them.
        val side = m.width - 4
        val modules = BitMatrix(side).apply { for (y in 0 until side) for (x in 0 until side) if (m[x + 2, y + 2]) set(x, y) }
        // parse returns the listed hosts and the workspace to open, and the ssh host keeps its
        // port 2222.
        val (hosts, open) = Pairing.parse(Decoder().decode(modules).text)!!
        assertEquals(listOf(LocalHost.title, "loopback"), hosts.map { it.name })
        assertEquals(2222, hosts[1].port)
        assertEquals(Pairing.Open(LocalHost.title, "main"), open)
    }
}
