/*
 * Sorts the diff for the focused path ahead of all others.
 */
package com.lorrotor.hopshell.desktop

import java.util.Comparator

/** Orders the focused file first. */
private class FocusFileFirst(
    private val focusFile: String,
) : Comparator<DiffParser.FileDiff> {
    /**
     * false orders before true, so the match comes first and non-matches compare equal.
     */
    override fun compare(
        a: DiffParser.FileDiff,
        b: DiffParser.FileDiff,
    ) = compareValues(a.path != focusFile, b.path != focusFile)
}
