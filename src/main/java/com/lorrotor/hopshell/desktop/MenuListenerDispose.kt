/*
 * Disposal result that unregisters a global AWT event listener from the default toolkit when its
 * effect ends.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.DisposableEffectResult

import java.awt.Toolkit
import java.awt.event.AWTEventListener

internal class MenuListenerDispose(private val listener: AWTEventListener) : DisposableEffectResult {
        override fun dispose() {
            Toolkit.getDefaultToolkit().removeAWTEventListener(listener)
        }
    }
