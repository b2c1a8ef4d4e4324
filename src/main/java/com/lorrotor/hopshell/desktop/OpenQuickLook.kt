/*
 * Suspending wrapper that hands a file path to QuickLook.show.
 */
package com.lorrotor.hopshell.desktop

internal suspend fun openQuickLook(file: String) {
    QuickLook.show(file)
}
