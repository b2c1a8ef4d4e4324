/*
 * On dispose, compares the appearance() of the latest and saved pending changes, each read through
 * its settingsPage helper, and passes the latest change to actions.unsavedAppearance only when
 * they differ.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class UnsavedAppearanceEffect(
    private val actions: Actions,
    private val latest: State<PendingChange?>,
    private val saved: State<PendingChange?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Leaving the page hands on an unsaved appearance change.
        if (settingsPageLatest(latest).appearance() != settingsPageSaved(saved).appearance()) {
            actions.unsavedAppearance(settingsPageLatest(latest))
        }
    }
}
