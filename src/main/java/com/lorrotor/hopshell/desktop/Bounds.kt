package com.lorrotor.hopshell.desktop

/** The main window's saved place and size, in dp. */
data class Bounds(val x: Int, val y: Int, val width: Int, val height: Int) {
    /** A size a window can have and a place within reach of some screen. */
    fun valid(): Boolean =
        width in 200..20_000 && height in 200..20_000 && x in -20_000..20_000 && y in -20_000..20_000
}
