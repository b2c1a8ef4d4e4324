/*
 * Waits 500 ms, then saves the window's position and size into the preferences when a position is
 * specified and the bounds pass validation. If the caller cancels this coroutine during the wait,
 * nothing is saved.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowPosition
import kotlinx.coroutines.delay

internal suspend fun savePosition(
    pair: Pair<WindowPosition, DpSize>,
    prefs: MutableState<Prefs>,
    scope: ApplicationScope,
    tabs: SnapshotStateList<Tab>,
    error: MutableState<String?>,
) {
    val (pos, size) = pair
    delay(500)
    // A window without a concrete position has no coordinates to store.
    if (!pos.isSpecified) return
    // Dp values are truncated to whole numbers, so 120.7 dp is stored as 120.
    val bounds = Bounds(
        pos.x.value.toInt(),
        pos.y.value.toInt(),
        size.width.value.toInt(),
        size.height.value.toInt(),
    )
    val saved = bounds.takeIf(Bounds::valid) ?: return
    // Copies the latest preferences so that only the window field changes.
    savePrefs(scope, prefs, tabs, error, currentPrefs(prefs).copy(window = saved))
}
