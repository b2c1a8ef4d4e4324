/*
 * Drives the Pro licence flow through ProNow and ProLink against the ProServer stub, keeping the
 * key in a keychain file made only for this test. ProNow is shared global state, so every test
 * calls use first: it starts the server, links ProNow to it, and resets the status to FREE and the
 * info to null. PaidServer overrides a few calls so that a restore over two Macs, and a later
 * check, can succeed. cleanUp stops each started server and deletes the keychain file.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import stubs.ProServer
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Pro through ProNow and ProLink against the licence server stand-in, with the key in the Keychain stand-in. */
class ProTest {
    /**
     * The nanoTime suffix gives each instance its own keychain file, and cleanUp deletes the file
     * by this same name under ~/.keychain-stub.
     */
    private val keychain = "binkline-test-${System.nanoTime()}"
    private val servers = mutableListOf<ProServer>()

    init {
        // The install script runs and is waited for each time an instance is built. Its exit code
        // is not checked.
        ProcessBuilder("sh", "stubs/install.sh").inheritIO().start().waitFor()
    }

    private fun use(server: ProServer) {
        servers += server.start()
        ProNow.link = ProLink(server.uri, Keychain(file = keychain))
        ProNow.status = ProStatus(ProState.FREE)
        ProNow.info = null
    }

    @AfterTest
    fun cleanUp() {
        // Each stop is wrapped in runCatching, so a server that a test already stopped does not
        // break cleanup.
        servers.forEach { runCatching { it.stop() } }
        File(System.getProperty("user.home"), ".keychain-stub/$keychain").delete()
    }

    /** Paid, but only here among the tests: it takes one restore and knows the key it handed out. */
    private class PaidServer : ProServer() {
        val macs = buildJsonArray { for (id in listOf("m1", "m2")) addJsonObject { put("id", id); put("label", "Mac $id") } }

        /**
         * An empty `replace` on restore/finish returns 409 with both Macs. Any other value returns
         * the key `K-<value>`. A check with K-m2 returns PRO on plan W with m2 as this Mac, and
         * every other call falls through to the stub's default answer.
         */
        override fun answer(call: String, body: JsonObject): Pair<Int, JsonObject> {
            val replace = body["replace"]?.jsonPrimitive?.contentOrNull
            return when {
                call == "restore/finish" && replace == "" -> 409 to buildJsonObject { put("code", "two_macs"); put("macs", macs) }
                call == "restore/finish" -> 200 to buildJsonObject { put("key", "K-$replace"); put("state", "PRO"); put("plan", "W") }
                call == "check" && body["key"]?.jsonPrimitive?.contentOrNull == "K-m2" ->
                    200 to buildJsonObject { put("state", "PRO"); put("plan", "W"); put("month", 40); put("macs", macs); put("me", "m2") }
                else -> super.answer(call, body)
            }
        }
    }

    @Test
    fun `a free Mac reads Free and stays locked, and a refused link shows the server's message`() {
        // The plain stub leaves the Mac on FREE, so a locked gate sends REVIEW to the Pro page.
        // Starting a link fails with the stub's REFUSED message as the exception text.
        use(ProServer())
        ProNow.refresh()
        assertEquals(ProState.FREE, ProNow.status.state)
        assertEquals(ProGate.Decision.OpenPro(ProFeature.REVIEW), ProGate.decide(ProGate.locked(on = true), ProFeature.REVIEW))
        assertEquals(ProServer.REFUSED, runBlocking { linkStepStart() }.exceptionOrNull()?.message)
    }

    @Test
    fun `restore with two Macs asks which to replace, then Pro opens the gate and outlasts a server that is down`() {
        val server = PaidServer().also(::use)
        val code = mutableStateOf("ABCD1234")
        // Sending an empty replace choice brings back the 409, which becomes TwoMacs.
        val two = assertIs<Restore.TwoMacs>(runBlocking { restoreCodeSend("", code) })
        assertEquals(listOf("m1", "m2"), two.macs.map { it.id })
        // Choosing m2 makes the server hand out K-m2, and the collected status is PRO on plan W.
        assertEquals(Restore.Collected(ProStatus(ProState.PRO, "W")), runBlocking { restoreCodeSend(two.macs[1].id, code) })
        // The refresh sends K-m2 to check, which PaidServer answers as PRO, so the gate now runs
        // REVIEW.
        ProNow.refresh()
        assertTrue(ProNow.status.state.active)
        assertEquals(ProGate.Decision.Run, ProGate.decide(ProGate.locked(on = true), ProFeature.REVIEW))
        val info = assertNotNull(ProNow.info)
        server.stop()
        // Once the server is down, the refresh keeps the last status and info rather than falling
        // back to FREE.
        ProNow.refresh()
        assertEquals(ProStatus(ProState.PRO, "W"), ProNow.status)
        assertEquals(info, ProNow.info)
    }
}
