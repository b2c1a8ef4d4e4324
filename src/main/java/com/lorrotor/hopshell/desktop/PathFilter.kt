/*
 * Turns Unix-style paths in a terminal line into links that do nothing on click and offer only a
 * "Copy path" popup item; a line without matches yields null.
 */
package com.lorrotor.hopshell.desktop

import com.jediterm.terminal.model.hyperlinks.HyperlinkFilter
import com.jediterm.terminal.model.hyperlinks.LinkResult
import com.jediterm.terminal.model.hyperlinks.LinkResultItem
import com.jediterm.terminal.ui.hyperlinks.LinkInfoEx

object PathFilter : HyperlinkFilter {

    /**
     * Needs at least two segments and no word character, slash, tilde, dot or dash just before, so
     * "/tmp/x" matches but "/tmp" does not.
     */
    private val path = Regex("""(?<![\w/~.-])(~?/[\w.@%+-]+(?:/[\w.@%+-]+)+/?)""")

    override fun apply(line: String): LinkResult? {
        val items = path.findAll(line)
            // Skip paths that belong to a URL
            .filterNot { line.substring(maxOf(0, it.range.first - 3), it.range.first + 1).contains("://") }
            .map { m ->
                LinkResultItem(
                    m.range.first,
                    m.range.last + 1,
                    LinkInfoEx.Builder()
                        .setNavigateCallback { }
                        .setPopupMenuGroupProvider { listOf(action("Copy path") { copyText(m.value) }) }
                        .build()
                )
            }
            .toList()
        return if (items.isEmpty()) null else LinkResult(items)
    }
}
