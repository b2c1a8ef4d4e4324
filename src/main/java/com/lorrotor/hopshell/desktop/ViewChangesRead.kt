/*
 * Runs the diff loader, catching any failure into a Result.
 */
package com.lorrotor.hopshell.desktop

private class ViewChangesRead(
    private val load: () -> DiffParser.Result,
) {
    suspend operator fun invoke(): Result<DiffParser.Result> = runCatching { load() }
}
