/*
 * Runs work, wrapping its ReviewRequest or any thrown exception in a Result.
 */
package com.lorrotor.hopshell.desktop

internal suspend fun runWork(work: () -> ReviewRequest): Result<ReviewRequest> = runCatching { work() }
