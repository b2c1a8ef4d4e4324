/*
 * Inserts text into a tab and returns null on success, or the thrown error's message on failure,
 * which may itself be null. The target is resolved only when the tab has a guard.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun refused(
    tab: Tab,
    text: String,
    tabs: SnapshotStateList<Tab>,
    page: MutableState<Page?>,
    selected: MutableState<Tab?>,
): String? =
    runCatching { insertInto(tabs, page, selected, tab, text, tab.guard?.let { tab.target() }) }.getOrElse { it.message }
