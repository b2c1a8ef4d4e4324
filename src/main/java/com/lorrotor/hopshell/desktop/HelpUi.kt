/*
 * Defines the fixed composable pieces the help screens reuse: button labels, sample answer cards
 * that show what the AI features return, and a licences page. Most pieces are lambdas with a
 * RowScope or ColumnScope receiver, so they can be dropped straight into a row slot or a column
 * slot. The licences page keeps one remembered state holding the id of the open section, and every
 * Fold on the page reads and writes that same state.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas shared by the help screens: button labels, sample answer cards
 * and the open-source licences page.
 */
internal object HelpUi {
    /**
     * The String argument is ignored; the tag is always drawn with true, whatever label is passed
     * in.
     */
    val proTag: @Composable (String) -> Unit = { ProTag(true) }

    val searchHelp: @Composable () -> Unit =
        { Text("Search help") }

    val newWorkspace: @Composable RowScope.() -> Unit =
        { Text("New workspace") }

    /**
     * ProGate.locked() is read on each composition, so the label gains or loses the tag whenever
     * the gate's answer changes.
     */
    val startClaude: @Composable RowScope.() -> Unit =
        {
            Text("Start Claude")
            if (ProGate.locked()) {
                // Without this gap, the tag would sit directly against the "Start Claude" text.
                Spacer(Modifier.width(4.dp))
                ProTag()
            }
        }

    val binklinePro: @Composable RowScope.() -> Unit = { Text("Binkline Pro") }

    val aiSettings: @Composable RowScope.() -> Unit = { Text("AI settings") }

    /**
     * Approve and Deny use 12.sp, smaller than the default size of the other labels.
     */
    val approve: @Composable RowScope.() -> Unit = { Text("Approve", fontSize = 12.sp) }

    val deny: @Composable RowScope.() -> Unit = { Text("Deny", fontSize = 12.sp) }

    val finishedCard: @Composable ColumnScope.() -> Unit =
        {
            Text("Finished", color = Dim, fontSize = 11.sp)
            Text("Claude · Add a login page", color = Ink, fontSize = 13.sp)
            Text("my-app · This Mac · ran 2 min", color = Dim, fontSize = 11.sp)
        }

    /**
     * The headline gets a rounded box tinted with the theme's primary colour at 14% alpha. The
     * bullets use Body, and the closing NEXT line is bold, so the NOW and NEXT lines frame the
     * details.
     */
    val nowCard: @Composable ColumnScope.() -> Unit =
        {
            Text("What happened? · sample answer", color = Dim, fontSize = 11.sp)
            Text(
                "NOW: Done. Claude added a login page to my-app.",
                color = Ink,
                fontSize = 13.sp,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f))
                        .padding(10.dp),
            )
            listOf(
                "- Added a login form and a password check in src/app.py.",
                "- Wrote 3 tests in tests/test_login.py; all 3 passed.",
                "- No errors in the output.",
            ).forEach { Body(it, Ink) }
            Text("NEXT: Look at the change, then try the login page.", color = Ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

    val reviewCard: @Composable ColumnScope.() -> Unit =
        {
            Text("Review with AI · sample answer", color = Dim, fontSize = 11.sp)
            Text("Verdict: looks right, one fix before merging.", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Severity badge: white bold text on WaitingColor, clipped before the background
                // is drawn so the corners stay rounded.
                Text(
                    "MEDIUM",
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(WaitingColor)
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                )
                // The two leading spaces stand in for a spacer between the badge and the finding.
                Text("  src/app.py: no limit on login attempts", color = Ink, fontSize = 13.sp)
            }
            Body("Why: anyone can guess passwords as fast as they like.", Ink)
            Body("Fix: lock the account for a minute after 5 wrong tries, and add a test for it.", Ink)
        }

    /**
     * The second Body passes no colour, so it takes whatever default Body supplies rather than
     * Ink.
     */
    val explainCard: @Composable ColumnScope.() -> Unit =
        {
            Text("Explain · sample answer", color = Dim, fontSize = 11.sp)
            Body(
                "The tests import bcrypt, a password-hashing library, but it isn't " +
                    "installed in this Python. Install it, then run the tests again.",
                Ink,
            )
            Body("In the app: Ask more, Fix, Copy.")
        }

    val insert: @Composable RowScope.() -> Unit = { Text("Insert") }

    /**
     * One remembered id is shared by every Fold below, so opening any section closes the one that
     * was open. The state lasts across recompositions, but it starts empty again when this page
     * leaves composition.
     */
    val licencesPage: @Composable ColumnScope.() -> Unit =
        {
            val open = remember { mutableStateOf<String?>(null) }
            Body("Binkline for Mac is built with these open-source libraries.")
            Licences.libraries.forEach { lib ->
                Column(Modifier.padding(top = 8.dp)) {
                    // Each library gets a name line in Ink and, under it, its licence in the
                    // dimmer colour.
                    Text(lib.name, color = Ink, fontSize = 13.sp)
                    Text(lib.licence, color = Dim, fontSize = 12.sp)
                }
            }
            SectionTitle("Licence texts")
            Fold(open, "Apache License 2.0", "apache-2.0") { Licences.text(Licences.APACHE) }
            Fold(open, "Eclipse Public License 1.0 (pty4j)", "epl-1.0") { Licences.text("epl-1.0") }
            Fold(open, "MIT License (SLF4J)", "mit-slf4j") { Licences.text("mit-slf4j") }
            SectionTitle("Fonts")
            Body(
                "The fonts come from Binkline for Android, plus Noto Sans Symbols 2 " +
                    "for terminal symbols, under the SIL Open Font License 1.1.",
            )
            Fonts.licences.forEach { (name, id) ->
                Fold(open, name, "font-$id") { Fonts.licence(id) }
            }
        }

    // A foldable licence text; only one section (the one whose id is in `open`) is shown at a time.
    @Composable
    private fun Fold(open: MutableState<String?>, label: String, id: String, text: () -> String) {
        // The arrow shows the state: ▾ when this section is open, ▸ when it is closed.
        val s = (if (open.value == id) "▾ " else "▸ ") + label

        // Clicking toggles this section. For example, if open is "epl-1.0" and "MIT License
        // (SLF4J)" is clicked, open becomes "mit-slf4j" and EPL folds up. Clicking MIT again sets
        // open to null.
        Link(s, onClick = { open.value = if (open.value == id) null else id })
        if (open.value == id) {
            // text() runs only while the section is open, so a collapsed section never fetches its
            // licence text.
            Text(
                text(), color = Dim, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
            )
        }
    }
}
