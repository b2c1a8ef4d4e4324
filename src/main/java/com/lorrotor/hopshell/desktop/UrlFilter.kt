/*
 * Finds http and https URLs in each terminal line and hands them to JediTerm as link items that
 * open in the system browser on click or from a popup menu, which can also copy the link.
 */
package com.lorrotor.hopshell.desktop

import com.jediterm.terminal.model.hyperlinks.HyperlinkFilter
import com.jediterm.terminal.model.hyperlinks.LinkResult
import com.jediterm.terminal.model.hyperlinks.LinkResultItem
import com.jediterm.terminal.ui.hyperlinks.LinkInfoEx
import java.awt.Desktop
import java.net.URI

/** UrlFilter — turns URLs in terminal output into clickable links. */
object UrlFilter : HyperlinkFilter {

    // Trailing punctuation/brackets usually aren't part of the URL.
    private val url = Regex("""https?://[^\s<>"'`]+[^\s<>"'`.,;:!?)\]}]""")

    override fun apply(line: String): LinkResult? {
        val items =
            url.findAll(line).map { m ->
                val link = m.value
                // m.range.last is inclusive, so adding 1 gives the end just past the match; a URL
                // over columns 4..22 becomes 4 and 23.
                LinkResultItem(
                    m.range.first,
                    m.range.last + 1,
                    LinkInfoEx.Builder()
                        .setNavigateCallback {
                            // runCatching swallows failures such as an unsupported desktop or a
                            // URI that won't parse.
                            runCatching { Desktop.getDesktop().browse(URI(link)) }
                        }
                        .setPopupMenuGroupProvider {
                            listOf(
                                action("Open link") {
                                    runCatching { Desktop.getDesktop().browse(URI(link)) }
                                },
                                action("Copy link") { copyText(link) },
                            )
                        }
                        .build(),
                )
            }.toList()
        // A line with no URL yields null rather than an empty result.
        return if (items.isEmpty()) null else LinkResult(items)
    }
}
