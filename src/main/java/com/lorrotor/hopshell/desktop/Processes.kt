/*
 * Runs external commands and writes files for the rest of the program. runProcess starts argv with
 * only the given environment and sends stdout and stderr to owner-only temp files. Its stdin is a
 * temp file or /dev/null. It waits up to the timeout, then returns an ExecResult, using exit -1 on
 * timeout or error. startPty opens an 80x24 PTY in the home directory. writeWhole replaces a file
 * through a temp file and an atomic move.
 */
@file:JvmName("HostKt")

package com.lorrotor.hopshell.desktop

import com.pty4j.PtyProcess
import com.pty4j.PtyProcessBuilder

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit

fun privateTemp(suffix: String): File =
    Files.createTempFile("hopshell", suffix, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))).toFile()

fun runProcess(argv: List<String>, env: Map<String, String>, timeoutSec: Long, input: ByteArray? = null): ExecResult {
    return try {
        val stdout = privateTemp(".out")
        val stderr = privateTemp(".err")
        val stdin = input?.let { privateTemp(".in").apply { writeBytes(it) } }
        var p: Process? = null
        try {
            p = ProcessBuilder(argv)
                .redirectOutput(stdout)
                .redirectError(stderr)
                .redirectInput(stdin ?: File("/dev/null"))
                .apply { environment().clear(); environment().putAll(env) }
                .start()
            // Output goes to files rather than pipes, so a chatty child never blocks on a full
            // pipe while this waits. On timeout, any partial output is dropped.
            if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) ExecResult(-1, "", "timeout")
            else ExecResult(p.exitValue(), stdout.readText(), stderr.readText())
        } finally {
            // The finally block runs after a timeout or an exception. Descendants are listed
            // before the parent, and each one gets up to 5 seconds to exit.
            if (p != null && p.isAlive) {
                // Kill the whole process tree, then wait briefly for each to exit.
                val tree = p.descendants().toList() + p.toHandle()
                tree.forEach { it.destroyForcibly() }
                tree.forEach { runCatching { it.onExit().get(5, TimeUnit.SECONDS) } }
            }
            // Temp files are removed on every path, including timeouts and failed starts.
            stdout.delete()
            stderr.delete()
            stdin?.delete()
        }
    } catch (e: Exception) {
        // Restores the interrupt flag so callers can still see the interruption.
        if (e is InterruptedException) Thread.currentThread().interrupt()
        ExecResult(-1, "", e.message ?: e.javaClass.simpleName)
    }
}

fun startPty(argv: List<String>, env: Map<String, String>): PtyProcess =
    PtyProcessBuilder()
        .setCommand(argv.toTypedArray())
        .setEnvironment(env)
        .setDirectory(System.getProperty("user.home"))
        .setInitialColumns(80)
        .setInitialRows(24)
        .start()

fun writeWhole(file: File, text: String) {
    file.parentFile.mkdirs()
    // The temp file is made in the target's own directory, so the move stays on one filesystem.
    val tmp = File.createTempFile(file.name, ".tmp", file.parentFile)
    try {
        tmp.writeText(text)
        // ATOMIC_MOVE means readers see either the old contents or the whole new text, never a
        // partial write.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } finally {
        // After a successful move the temp file is gone and this does nothing. It only cleans up
        // when the write or move fails.
        tmp.delete()
    }
}
