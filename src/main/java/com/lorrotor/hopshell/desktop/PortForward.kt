/*
 * Shows a desktop dialog for managing SSH port forwards to one host. Three text fields collect the
 * remote host, remote port and local port, and the Open tunnel button hands them to the caller as
 * raw strings. The caller owns the forward list, the busy flag and the problem text: the dialog
 * only reads them and reports stop requests through `stop`. Each listed forward can be opened with
 * the system `open` command on a background thread, copied, or stopped.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The `port` argument seeds the remote-port field only when the field is first remembered. Later
 * changes to the argument do not reach a field that is already shown.
 */
@Composable
fun PortForwardDialog(
    host: SshHost,
    forwards: List<Forward>,
    busy: Boolean,
    problem: String?,
    start: (String, String, String) -> Unit,
    stop: (Forward) -> Unit,
    onClose: () -> Unit,
    port: String = "",
) {
    // Closing the window only calls `onClose`; the caller decides whether the dialog leaves
    // composition.
    DialogWindow(
        onCloseRequest = onClose,
        title = "Port forward: ${host.title}",
        state = rememberDialogState(size = DpSize(640.dp, 560.dp)),
    ) {
        // Coroutines launched from this scope are cancelled when the dialog leaves composition, so
        // a pending open result is then dropped.
        val scope = rememberCoroutineScope()
        // Error from the last failed attempt to open a link; shown ahead of `problem`.
        var openProblem by remember { mutableStateOf<String?>(null) }
        var remoteHost by remember { mutableStateOf("localhost") }
        var remotePort by remember { mutableStateOf(port) }
        // A blank value reaches `start` as an empty string. The random port that the label
        // promises is left to the caller.
        var localPort by remember { mutableStateOf("") }
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surfaceContainer) {
            Column(Modifier.fillMaxSize().padding(18.dp)) {
                Text("Port forward: ${host.title}", style = MaterialTheme.typography.titleLarge)
                Text("Only this Mac can open these links. Disconnect stops every forward.")
                OutlinedTextField(remoteHost, { remoteHost = it }, label = { Text("Remote host") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(remotePort, { remotePort = it }, label = { Text("Remote port") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(localPort, { localPort = it }, label = { Text("Local port (blank is random)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                // No validation happens here, so non-numeric ports go to `start` unchanged. The
                // button is disabled while `busy` is true, which stops repeated starts.
                Button(onClick = { start(remoteHost, remotePort, localPort) }, enabled = !busy) { Text("Open tunnel") }
                (openProblem ?: problem)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The forward entries take the remaining height and scroll.
                val entriesScroll = rememberScrollState()
                Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(entriesScroll)) {
                    forwards.forEach { forward ->
                        Text("localhost:${forward.local} → ${forward.host}:${forward.port}")
                        Row(verticalAlignment = Alignment.Top) {
                            // Clearing the old error first means a stale message is not shown
                            // while a new attempt runs.
                            TextButton(onClick = {
                                openProblem = null
                                // Off the main thread; surface the reason when
                                // the OS refuses the URL.
                                scope.launch {
                                    val result = withContext(Dispatchers.IO) {
                                        // `runCatching` turns an exception thrown by `runProcess`
                                        // into a failure value, so it becomes a message instead of
                                        // ending the coroutine.
                                        runCatching {
                                            runProcess(listOf("/usr/bin/open", forward.link), LocalHost.childEnv(), 10L)
                                        }
                                    }
                                    // Exit 0 clears the error. A nonzero exit with stderr "  No
                                    // application knows how to open URL\n" shows the trimmed text,
                                    // capped at 150 characters. A nonzero exit with blank stderr
                                    // falls back to the fixed message.
                                    openProblem = result.fold(
                                        onSuccess = { if (it.exit == 0) null else it.stderr.trim().take(150).ifEmpty { "Could not open link." } },
                                        onFailure = { it.message?.take(150) ?: "Could not open link." },
                                    )
                                }
                            }) { Text("Open") }
                            TextButton(onClick = { copyText(forward.link) }) { Text("Copy") }
                            // Like Open tunnel, Stop is disabled while `busy` is true, so no stop
                            // request is sent during a pending operation.
                            TextButton(onClick = { stop(forward) }, enabled = !busy) { Text("Stop", color = MaterialTheme.colorScheme.error) }
                        }
                    }
                }
                // Because the list above takes the weighted height, this Close row stays pinned at
                // the bottom however many forwards are listed.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    TextButton(onClick = onClose) { Text("Close") }
                }
            }
        }
    }
}
