/*
 * Three fixed tones, each pairing an opaque Compose color with a one-character symbol.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.ui.graphics.Color

enum class Tone(val color: Color, val icon: String) {
    Error(Color(0xFFC62828), "✕"),
    Success(Color(0xFF2E7D32), "✓"),
    Info(Color(0xFF1565C0), "ⓘ"),
}
