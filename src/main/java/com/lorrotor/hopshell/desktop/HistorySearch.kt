/*
 * Shows a dialog that searches a text snapshot line by line and highlights the query. The read
 * callback supplies the snapshot on the IO dispatcher: a success replaces it, and a failure keeps
 * the old one and shows a message. HistorySearch.matches strips ANSI escape sequences, keeps lines
 * that contain the query ignoring case, and caps the list. The dialog recomputes matches only when
 * the snapshot or query changes. Clicking a result copies that line.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HistorySearch {
  /**
   * Matches ESC followed by a CSI sequence (brackets, parameter and intermediate bytes, final
   * byte), an OSC sequence ended by BEL or ESC backslash, or a short escape with optional
   * intermediates and a final byte.
   */
  private val ansi = Regex("""\u001B(?:\[[0-?]*[ -/]*[@-~]|\][^\u0007\u001B]*(?:\u0007|\u001B\\)|[ -/]*[@-~])""")

  /** Case-insensitive line matches in [text] with ANSI escapes stripped, keeping the last 500. */
  fun matches(text: String, query: String): List<String> {
    // An empty query would match every line, because contains("") is true, so blank queries return
    // nothing.
    if (query.isBlank()) return emptyList()
    // Escapes are removed before splitting, so a colour code inside a word cannot break a match.
    // lineSequence splits on \n, \r\n and \r.
    return ansi.replace(text, "")
      .lineSequence()
      .filter { it.contains(query, ignoreCase = true) }
      .toList()
      .takeLast(500)
  }
}

@Composable
fun HistorySearchDialog(workspace: String, read: () -> String, onClose: () -> Unit) {
    DialogWindow(onClose, rememberDialogState(size = DpSize(680.dp, 640.dp)), title = "Search history: $workspace") {
        val scope = rememberCoroutineScope()
        var snapshot by remember { mutableStateOf("") }
        var query by remember { mutableStateOf("") }
        var loading by remember { mutableStateOf(false) }
        var problem by remember { mutableStateOf<String?>(null) }
        // Marks loading and clears the old error before reading. runCatching sits inside
        // withContext, so an exception from read becomes a Result rather than cancelling the
        // scope. loading is reset whether the read succeeds or fails.
        fun refresh() {
            loading = true; problem = null
            scope.launch {
                withContext(Dispatchers.IO) { runCatching { read() } }
                    .onSuccess { snapshot = it }
                    .onFailure { problem = it.message ?: "Could not read history" }
                loading = false
            }
        }
        // Keyed on Unit, so the first read happens once, when the dialog is first composed.
        LaunchedEffect(Unit) { refresh() }
        // Recomputed only when the snapshot or query changes, not on every recomposition.
        val matches = remember(snapshot, query) { HistorySearch.matches(snapshot, query) }
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surfaceContainer) {
            Column(Modifier.fillMaxSize().padding(18.dp)) {
                Text("Search history: $workspace", style = MaterialTheme.typography.titleLarge)
                Text("Read-only snapshot · last 2,000 lines · up to 500 results", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                // Typed input is cut to 256 characters before it becomes the query.
                OutlinedTextField(query, { query = it.take(256) }, label = { Text("Search") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
                problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // While a read is running, this shows "Reading…" even if older matches are still
                // listed below.
                Text(if (loading) "Reading…" else if (matches.isEmpty()) "No matches" else "${matches.size} matches", fontSize = 13.sp)
                val highlight = SpanStyle(color = MaterialTheme.colorScheme.onPrimaryContainer, background = MaterialTheme.colorScheme.primaryContainer)
                Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
                    matches.forEach { line ->
                        // Highlight every case-insensitive occurrence of the query in the line
                        val annotated = buildAnnotatedString {
                            // A non-blank query is at least one character long, and any line shown
                            // implies a non-blank query, so index always moves forward. For
                            // example, "Error: error" with query "err" gives a highlighted "Err",
                            // then "or: ", a highlighted "err" and "or". index then reaches 12 and
                            // the loop stops.
                            var index = 0
                            while (index < line.length) {
                                val found = line.indexOf(query, index, ignoreCase = true)
                                if (found < 0) { append(line.substring(index)); break }
                                append(line.substring(index, found))
                                withStyle(highlight) { append(line.substring(found, found + query.length)) }
                                index = found + query.length
                            }
                        }
                        // The copy uses the plain line text, without highlight spans.
                        Text(annotated, fontFamily = FontFamily.Monospace, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().clickable { copyText(line) }.padding(vertical = 2.dp))
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Disabled while loading, so reads do not overlap and race to set snapshot.
                    TextButton(onClick = ::refresh, enabled = !loading) { Text("Refresh") }
                    TextButton(onClick = onClose) { Text("Close") }
                }
            }
        }
    }
}
