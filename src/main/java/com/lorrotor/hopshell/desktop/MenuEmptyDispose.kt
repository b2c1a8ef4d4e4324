/*
 * Disposal result with an empty dispose, for effects that register nothing to undo.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class MenuEmptyDispose : DisposableEffectResult {
        // Nothing to release.
        override fun dispose() {
        }
    }
