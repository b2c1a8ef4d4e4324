package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// Clears [ProNow.wanted] when the Pro page leaves the composition.
internal fun DisposableEffectScope.proPageDisposeEffect(): DisposableEffectResult =
    onDispose { ProNow.wanted = null }
