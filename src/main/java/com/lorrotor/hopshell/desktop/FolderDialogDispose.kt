package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.atomic.AtomicBoolean

// Clears the open flag when the folder dialog leaves composition.
internal class FolderDialogDispose(private val open: AtomicBoolean) : DisposableEffectResult {
    /**
     * Setting false twice is harmless, so repeated disposal leaves the same state.
     */
    override fun dispose() {
        open.set(false)
    }
}
