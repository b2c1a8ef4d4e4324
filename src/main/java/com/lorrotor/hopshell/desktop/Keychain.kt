package com.lorrotor.hopshell.desktop

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * macOS Keychain storage through the system tool, with the secret carried on
 * the tool's standard input, never in an argument.
 *
 * A read that the current service cannot satisfy is completed from the earlier
 * one. A successful new write that reads back the same value removes the old
 * item. While writing is denied, every old item is preserved.
 */
class Keychain(
    private val file: String? = null,
    private val service: String = SERVICE,
    private val oldService: String = OLD_SERVICE,
    private val allowStore: () -> Boolean = { true },
) {
    /** The stored key for [account], migrating it from the old service when only that one has it. */
    fun read(account: String): String? {
        if (!plain(account)) return null
        val (status, value) = readFrom(account, service)
        // Any status but 44, including a timeout's -1, returns the current result without
        // consulting the old service.
        if (status != ABSENT) return value
        val key = readFrom(account, oldService).second ?: return null
        try {
            // Without -U the add fails if the current service already holds an item, so nothing is
            // overwritten; the old item is deleted only after the new one reads back equal.
            if (put(account, key, replace = false) && readFrom(account, service).second == key) {
                deleteFrom(account, oldService)
            }
        } catch (_: IOException) {
            // The earlier generation remains authoritative for this read.
        }
        return key
    }

    /**
     * Exit status 44 from the tool means the item was not found; any other
     * result is not taken as proof of absence.
     */
    fun absent(account: String): Boolean {
        if (!plain(account)) return false
        return readFrom(account, service).first == ABSENT &&
            readFrom(account, oldService).first == ABSENT
    }

    private fun readFrom(account: String, service: String): Pair<Int, String?> {
        val (status, value) = run(line("find-generic-password", account, " -w", service))
        // A value failing plain() comes back null even when the status is 0.
        val reading = value.trimEnd('\n')
        return status to reading.takeIf { status == 0 && plain(it) }
    }

    /** Stores the key, replacing any existing value. */
    fun store(account: String, key: String): Boolean = put(account, key, replace = true)

    private fun put(account: String, key: String, replace: Boolean): Boolean {
        require(plain(account) && plain(key)) { "That key can't be stored" }
        require(file == null || plain(file))
        if (!allowStore()) return false
        val write = if (replace) "add-generic-password -U" else "add-generic-password"
        // The key is sent inside the quoted command line on standard input; plain() keeps quotes,
        // backslashes and whitespace out, so it cannot close the quote.
        return run(line(write, account, " -w \"$key\"")).first == 0
    }

    fun delete(account: String): Boolean {
        if (!plain(account)) return false
        // Both deletions run before combining, so a failure here still lets the old item be
        // removed.
        val current = deleteFrom(account, service)
        val previous = deleteFrom(account, oldService)
        return current && previous
    }

    private fun deleteFrom(account: String, service: String): Boolean {
        val (status, _) = run(line("delete-generic-password", account, "", service))
        // A missing item counts as deleted, so delete() succeeds when neither service holds one.
        return status == 0 || status == ABSENT
    }

    private fun run(input: String): Pair<Int, String> {
        val child = ProcessBuilder(ARGV)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        child.outputStream.use { it.write(input.toByteArray(Charsets.UTF_8)) }
        return finish(child, 60)
    }

    private fun line(
        command: String,
        account: String,
        tail: String = "",
        service: String = this.service,
    ): String = "$command -s \"$service\" -a \"$account\"$tail${file?.let { " \"$it\"" } ?: ""}\n"

    companion object {
        const val SERVICE = "Binkline AI"
        const val OLD_SERVICE = "Hopshell AI"
        private const val ABSENT = 44
        val ARGV = listOf("/usr/bin/security", "-i")

        /** A value that cannot break out of its quoted line or be invisible. */
        private fun plain(value: String): Boolean =
            value.isNotEmpty() &&
                value.length <= 512 &&
                value.none {
                    it == '"' || it == '\\' || it.isWhitespace() || Character.isISOControl(it)
                }

        internal fun finish(child: Process, seconds: Long): Pair<Int, String> = try {
            // A timeout reports -1, never 0 or 44, so it counts as failure, not absence.
            if (!child.waitFor(seconds, TimeUnit.SECONDS)) -1 to ""
            else {
                val status = child.exitValue()
                val text = child.inputStream.use { it.readNBytes(4096) }
                status to text.toString(Charsets.UTF_8)
            }
        } finally {
            // Never leave the tool running.
            if (child.isAlive) child.destroyForcibly()
        }

        /** The account name for an entry: owner id, key format and address joined by '|'. */
        fun account(id: String, format: String, address: String): String = "$id|$format|$address"
    }
}
