/*
 * Builds two Compose pages. ProPage is a small step machine (HOME, BUY, LINK, RESTORE_EMAIL,
 * RESTORE_CODE) over the shared ProNow state. Network work runs on the IO dispatcher while a busy
 * flag disables buttons, and errors land in one message line. PairPage keeps the ticked hosts in a
 * state map and restarts a resolve whenever the selection or the opened workspace changes. Each
 * restart first clears old results and bumps a generation count, then draws the QR matrix on a
 * Canvas.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.common.BitMatrix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The Pro page: status, what Pro brings, Buy, Link, Restore and Unlink. */
@Composable
fun ColumnScope.ProPage() {
    val scope = rememberCoroutineScope()
    // A pending restore code, for example one taken from a restore link, opens the page straight
    // at the code step.
    var step by remember { mutableStateOf(if (ProNow.restoreCode != null) ProStep.RESTORE_CODE else ProStep.HOME) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Keyed on Unit, so the refresh runs once each time the page enters composition.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { proPageRefresh() } }
    DisposableEffect(Unit) { proPageDisposeEffect() }
    // Clearing the error here keeps a message from one step from showing on the next.
    fun go(s: ProStep) { error.value = ""; step = s }
    val status = ProNow.status
    // The line naming the wanted feature shows only while the plan is not active.
    ProNow.wanted?.let { if (!status.state.active) Body("${it.label} needs Binkline Pro.", Ink) }
    when (step) {
        ProStep.HOME -> {
            Body("Status: ${status.label}", Ink)
            ProNow.info?.let { info ->
                ProNow.asksLeft(info)?.let { Body(it) }
                if (info.macs.isNotEmpty()) {
                    SectionTitle("Macs on this plan")
                    // The Mac whose id equals info.me is marked as this one.
                    info.macs.forEach { Body(it.label + if (it.id == info.me) " (this Mac)" else "") }
                }
            }
            // An inactive plan offers Buy, Link and Restore; an active one offers only Unlink.
            if (!status.state.active) {
                SectionTitle("Pro brings")
                ProNudge.features.forEach { Body("• $it") }
                Body(ProNudge.TRIAL)
                Row(Modifier.padding(top = 8.dp)) {
                    Button(onClick = { go(ProStep.BUY) }) { Text("Buy") }
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(onClick = { go(ProStep.LINK) }) { Text("Link this Mac") }
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(onClick = { go(ProStep.RESTORE_EMAIL) }) { Text("Restore") }
                }
            } else {
                // Busy is set before the launch, so the button stays disabled as long as it is
                // true.
                OutlinedButton(enabled = !busy.value, onClick = {
                    busy.value = true
                    scope.launch { unlinkRowSubmit(busy, error) }
                }) { Text("Unlink this Mac") }
            }
            TextButton(onClick = { scope.launch { withContext(Dispatchers.IO) { thisMacRefresh() } } }) { RefreshLabel() }
        }
        ProStep.BUY -> {
            // Remembered inside this branch, so the tick is reset each time the Buy step is left
            // and entered again.
            val confirmed = remember { mutableStateOf(false) }
            Body(ProNudge.TRIAL, Ink)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(confirmed.value, { confirmed.value = it })
                Text("Buy even if this Mac may have Pro already", fontSize = 13.sp, color = Ink)
            }
            Button(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch {
                    val url = withContext(Dispatchers.IO) { buyStepCheckoutUrl(confirmed) }
                    busy.value = false
                    // An AlreadyPro failure carries the server's status, which is applied before
                    // going home; any other failure shows its message or a fixed one.
                    url.onSuccess { u -> buyStepOpenUrl(u).onFailure { error.value = "Could not open $u" } }
                        .onFailure { e -> if (e is AlreadyPro) { ProNow.status = e.status; go(ProStep.HOME) } else error.value = e.message ?: "Checkout failed" }
                }
            }) { Text("Open checkout") }
        }
        ProStep.LINK -> {
            var code by remember { mutableStateOf<LinkCode?>(null) }
            // Keyed on Unit inside the Link branch, so every visit to this step asks for a new
            // code.
            LaunchedEffect(Unit) {
                withContext(Dispatchers.IO) { linkStepStart() }.onSuccess { code = it }.onFailure { error.value = it.message ?: "Link failed" }
            }
            Body("Type this code in Binkline on your Android phone, under Pro → Link a Mac.")
            // Nothing is shown until the code arrives.
            code?.let { Text(it.shown, color = Ink, fontSize = 28.sp, fontFamily = FontFamily.Monospace) }
        }
        ProStep.RESTORE_EMAIL -> {
            val email = remember { mutableStateOf("") }
            Body("The e-mail address you bought Pro with; a restore code goes there.")
            OutlinedTextField(email.value, { email.value = it }, singleLine = true)
            // Sending needs a non-blank address and no call in progress.
            Button(enabled = !busy.value && email.value.isNotBlank(), onClick = {
                busy.value = true
                scope.launch { restoreEmailSubmit({ go(ProStep.RESTORE_CODE) }, email, busy, error) }
            }) { Text("Send code") }
        }
        ProStep.RESTORE_CODE -> {
            // Prefilled from a pending restore code, else empty.
            val code = remember { mutableStateOf(ProNow.restoreCode ?: "") }
            var macs by remember { mutableStateOf<List<ProMac>>(emptyList()) }
            // An empty replace id means no Mac is replaced; a Mac's id is passed when the server
            // reports two Macs already.
            fun send(replace: String) {
                busy.value = true
                scope.launch {
                    val r = withContext(Dispatchers.IO) { restoreCodeSend(replace, code) }
                    busy.value = false
                    when (r) {
                        is Restore.Collected -> { ProNow.status = r.status; ProNow.restoreCode = null; go(ProStep.HOME) }
                        is Restore.TwoMacs -> macs = r.macs
                        is Restore.Error -> error.value = r.message
                        Restore.Waiting -> Unit
                    }
                }
            }
            Body("The code from the e-mail:")
            OutlinedTextField(code.value, { code.value = it }, singleLine = true)
            // Example: after TwoMacs with Macs A and B, the Restore button is replaced by buttons
            // A and B, each sending its own id.
            if (macs.isEmpty()) Button(enabled = !busy.value && code.value.isNotBlank(), onClick = { send("") }) { Text("Restore") }
            else {
                Body("Your plan is on two Macs already. Which one does this Mac replace?", Ink)
                macs.forEach { m -> OutlinedButton(enabled = !busy.value, onClick = { send(m.id) }) { Text(m.label) } }
            }
        }
    }
    // Shown below whichever step is current.
    if (error.value.isNotEmpty()) Body(error.value, hex(LocalAppTheme.current.err))
    // Every step except HOME gets a Back button, which also clears the error.
    if (step != ProStep.HOME) TextButton(onClick = { go(ProStep.HOME) }) { Text("Back") }
}

fun pairPageGeneration(gen: androidx.compose.runtime.MutableState<Int>): Int = gen.value
fun setPairPageBusy(busy: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { busy.value = value }
fun pairPageResolved(resolved: androidx.compose.runtime.MutableState<Map<String, Pairing.PairHost>>) = resolved.value
fun setPairPageResolved(resolved: androidx.compose.runtime.MutableState<Map<String, Pairing.PairHost>>, value: Map<String, Pairing.PairHost>) { resolved.value = value }
fun setPairPageOmitted(omitted: androidx.compose.runtime.MutableState<List<String>>, value: List<String>) { omitted.value = value }
fun setPairPageQr(qr: androidx.compose.runtime.MutableState<BitMatrix?>, value: BitMatrix?) { qr.value = value }
fun setPairPageProblem(problem: androidx.compose.runtime.MutableState<String?>, value: String?) { problem.value = value }

/** Drops what a resolve under way would bring, for a new one to start. */
fun invalidatePairPage(
    generation: androidx.compose.runtime.MutableState<Int>,
    qr: androidx.compose.runtime.MutableState<BitMatrix?>,
    problem: androidx.compose.runtime.MutableState<String?>,
    omitted: androidx.compose.runtime.MutableState<List<String>>,
    resolved: androidx.compose.runtime.MutableState<Map<String, Pairing.PairHost>>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The new generation value lets a resolve that captured the old one tell that its results are
    // stale.
    generation.value++
    qr.value = null
    problem.value = null
    omitted.value = emptyList()
    resolved.value = emptyMap()
    // Busy is set because a new resolve is expected to follow.
    busy.value = true
}

/** Pairing with the phone: tick hosts, and the phone reads them from a QR code. */
@Composable
fun ColumnScope.PairPage(app: AppState) {
    // The local host starts ticked.
    val checks = remember { mutableStateMapOf<String, Boolean>().apply { put(LocalHost.id, true) } }
    val gen = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val resolved = remember { mutableStateOf<Map<String, Pairing.PairHost>>(emptyMap()) }
    val omitted = remember { mutableStateOf<List<String>>(emptyList()) }
    val qr = remember { mutableStateOf<BitMatrix?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    // A pair of host and workspace name, destructured below for the notice line.
    val open = app.pairWorkspace.value
    val macTitle = LocalHost.title
    // Keeps the order of app.hosts, not the order of ticking.
    val selected = app.hosts.filter { checks[it.id] == true }
    // A change to the selected ids or to the opened workspace cancels the running effect and
    // starts it again.
    LaunchedEffect(selected.map { it.id }, open) {
        pairPageInvalidate(gen, qr, problem, omitted, resolved, busy)
        // A missing user.name system property falls back to an empty user name.
        val mac = Pairing.PairHost(macTitle, System.getProperty("user.name") ?: "", withContext(Dispatchers.IO) { Pairing.thisMac() }.first())
        pairPageResolve(gen.value, selected, mac, gen, busy, resolved, macTitle, omitted, open, checks, qr, problem)
    }
    Body("Tick the hosts your phone should reach. Scan the code with Binkline on the phone.")
    for (h in app.hosts) Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checks[h.id] == true, { checks[h.id] = it })
        Text(h.title, color = Ink, fontSize = 13.sp)
    }
    open?.let { (h, ws) -> Body("Opens $ws on ${h.title} on the phone.") }
    if (busy.value) Body("Reading the hosts…")
    qr.value?.let { m ->
        Canvas(Modifier.padding(top = 8.dp).size((m.width * 4).dp)) {
            drawRect(Color.White)
            // Each cell is the canvas width in pixels divided by the module count, so 25 modules
            // on a 100-pixel canvas give 4-pixel cells.
            val cell = size.width / m.width
            for (y in 0 until m.height) for (x in 0 until m.width) {
                // Only set modules are drawn, black over the white background.
                if (m[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
    }
    // Omitted entries are listed by name, separated by commas.
    if (omitted.value.isNotEmpty()) Body("Left out: " + omitted.value.joinToString(", "))
    problem.value?.let { Body(it, hex(LocalAppTheme.current.err)) }
}
