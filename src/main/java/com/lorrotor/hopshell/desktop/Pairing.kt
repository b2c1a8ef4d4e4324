package com.lorrotor.hopshell.desktop

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The first character excludes '-', so a host cannot begin like a command-line option.
 */
private val HOST_ADDRESS = Regex("[A-Za-z0-9_.:][A-Za-z0-9_.:-]*")

/**
 * binkline://pair codes: building and parsing them, rendering them as QR matrices,
 * and resolving the hosts they carry.
 */
object Pairing {
    /** One host entry of a `binkline://pair?v=1&d=` code. */
    data class PairHost(
        val name: String,
        val user: String,
        val host: String,
        val port: Int = 22
    ) {
        /**
         * 253 is the longest DNS name. Control characters are refused in the user.
         */
        val valid: Boolean
            get() = HostProfile.validName(name)
                && user.length in 1..128 && user.none { it.isISOControl() }
                && host.length in 1..253 && host.matches(HOST_ADDRESS)
                && port in 1..65535
    }

    /** The workspace a pair code asks to open on one of its hosts. */
    data class Open(val host: String, val workspace: String)

    /** The most hosts one code may carry. */
    const val MAX_HOSTS = 20

    /** The pair code for these hosts. Refuses anything ambiguous (two hosts with the same name is an error, never deduplicated). */
    fun payload(hosts: List<PairHost>, open: Open? = null): String {
        require(hosts.isNotEmpty()) { "Tick at least one host" }
        require(hosts.size <= MAX_HOSTS) { "Up to $MAX_HOSTS hosts in one code" }
        require(hosts.all(PairHost::valid)) { "A host has an invalid name or address" }
        require(hosts.map(PairHost::name).toSet().size == hosts.size) {
            "Two hosts have the same name"
        }
        if (open != null) require(
            open.host in hosts.map(PairHost::name) && TmuxProtocol.isValidSessionName(open.workspace)
        ) { "Invalid workspace" }

        val json = buildJsonObject {
            put("v", 1)
            putJsonArray("hosts") {
                hosts.forEach { h ->
                    addJsonObject {
                        put("name", h.name)
                        put("user", h.user)
                        put("host", h.host)
                        // Port 22 is left out, and parse reads a missing port as 22, so a round
                        // trip gives the same port.
                        if (h.port != 22) put("port", h.port)
                    }
                }
            }
            if (open != null) putJsonObject("open") {
                put("host", open.host)
                put("workspace", open.workspace)
            }
        }
        // The URL-safe alphabet without padding matches the [A-Za-z0-9_-] that parse accepts.
        val data = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(json.toString().toByteArray())

        return "binkline://pair?v=1&d=$data"
    }

    /** Whether [text] is one JSON value, with nothing after it, and no object in it repeats a key. */
    private fun noDuplicateKeys(text: String): Boolean {
        var i = 0
        fun space() {
            while (i < text.length && text[i].isWhitespace()) i++
        }
        fun string(): String {
            val start = i
            // Skips the opening quote. Inside the loop a backslash also skips the next character,
            // so an escaped quote never ends the string.
            i++
            while (i < text.length) {
                when (text[i++]) {
                    '"' -> return Json.parseToJsonElement(text.substring(start, i))
                        .jsonPrimitive.content

                    '\\' -> i++
                }
            }
            error("Unterminated string")
        }
        fun scan() {
            space()
            // Empty or truncated input indexes past the end and throws, as does every failed
            // check; parse turns either into null.
            when (text[i]) {
                '{' -> {
                    i++; space()
                    val keys = mutableSetOf<String>()
                    if (text[i] != '}') {
                        while (true) {
                            space()
                            check(text[i] == '"')
                            check(keys.add(string()))
                            space(); check(text[i++] == ':')
                            scan(); space()
                            if (text[i] != ',') break
                            i++
                        }
                    }
                    check(text[i++] == '}')
                }

                '[' -> {
                    i++; space()
                    if (text[i] != ']') {
                        while (true) {
                            scan(); space()
                            if (text[i] != ',') break
                            i++
                        }
                    }
                    check(text[i++] == ']')
                }

                '"' -> string()

                else -> while (i < text.length && !",]} \t\r\n".contains(text[i])) i++
            }
        }
        scan(); space()
        // Anything after the one JSON value, such as a second object, makes this false.
        return i == text.length
    }

    /** Parse a scanned code, or null for anything that is not a well-formed v=1 pair code. */
    fun parse(text: String): Pair<List<PairHost>, Open?>? {
        // The `return null` lines return from parse itself. A missing key (!!), a failed require
        // and bad Base64 all throw and end up as null here.
        return runCatching {
            // 8000 Base64 characters decode to at most 6000 bytes, which bounds the JSON that is
            // scanned and parsed.
            val m = Regex("^binkline://pair\\?v=1&d=([A-Za-z0-9_-]{1,8000})$").find(text)
                ?: return null
            // A fresh decoder reports malformed UTF-8 instead of replacing it, so bad bytes throw
            // and the code yields null.
            val raw = Charsets.UTF_8.newDecoder().decode(
                ByteBuffer.wrap(Base64.getUrlDecoder().decode(m.groupValues[1]))
            ).toString()
            // A repeated key is refused here, before parsing, so it never reaches the parsed
            // object.
            if (!noDuplicateKeys(raw)) return null
            val root = Json.parseToJsonElement(raw).jsonObject
            fun n(e: JsonElement): Long {
                val p = e.jsonPrimitive
                // A quoted number such as "22" is refused, and longOrNull refuses 22.5.
                require(!p.isString)
                return p.longOrNull ?: error("Not an integer")
            }
            fun str(e: JsonElement): String = e.jsonPrimitive.also {
                // Only JSON strings pass, so a bare number or true is not taken as a name.
                require(it.isString)
            }.content
            // The v inside the JSON must be 1 as well as the v=1 in the URL.
            if (n(root["v"]!!) != 1L) return null
            if (root.keys.any { it !in setOf("v", "hosts", "open") }) return null
            val hosts = root["hosts"]!!.jsonArray.map { e ->
                val h = e.jsonObject
                if (h.keys.any { it !in setOf("name", "user", "host", "port") }) return null
                // The port is range-checked as a Long before toInt, so 4294967318 is refused
                // rather than wrapping to 22.
                PairHost(
                    name = str(h["name"]!!), 
                    user = str(h["user"]!!),
                    host = str(h["host"]!!), 
                    port = h["port"]?.let { n(it).also { p -> require(p in 1..65535) }
                        .toInt() } ?: 22
                )
            }
            val open = root["open"]?.jsonObject?.let { o ->
                require(o.keys == setOf("host", "workspace"))
                Open(str(o["host"]!!), str(o["workspace"]!!))
            }
            // A valid code holds between 1 and 20 well-formed entries with distinct names, and an open target, if any, that names one of them.
            if (hosts.isEmpty() || hosts.size > MAX_HOSTS) return null
            if (hosts.any { !it.valid }) return null
            if (hosts.map(PairHost::name).toSet().size != hosts.size) return null
            if (open != null && (open.host !in hosts.map(PairHost::name)
                    || !TmuxProtocol.isValidSessionName(open.workspace))
            ) return null

            hosts to open
        }.getOrNull()
    }

    /**
     * Resolve one alias from an `ssh -G <alias>` dump.
     * Refuses ProxyJump and ProxyCommand routes.
     */
    fun fromSshG(name: String, text: String): Result<PairHost> = runCatching {
        val kv = text.lineSequence().mapNotNull { line ->
            val i = line.indexOf(' ')
            // `ssh -G` prints "key value" lines. Lines without a space are dropped, and for a
            // repeated key the last one wins.
            if (i < 0) null else line.substring(0, i) to line.substring(i + 1).trim()
        }.toMap()

        // A value of "none" counts as no proxy.
        require(kv["proxyjump"].isNullOrEmpty() || kv["proxyjump"] == "none") {
            "uses ProxyJump"
        }
        require(kv["proxycommand"].isNullOrEmpty() || kv["proxycommand"] == "none") {
            "uses ProxyCommand"
        }

        val host = PairHost(
            name = name,
            user = kv["user"] ?: error("missing user"),
            host = kv["hostname"] ?: error("missing hostname"),
            port = kv["port"]?.toIntOrNull() ?: error("invalid port")
        )
        require(host.valid) { "invalid resolved host" }
        host
    }

    /**
     * Resolve an alias through the real ssh config with `ssh -G`.
     * Runs the bare binary rather than through a shell; under `--` the alias cannot be read as an option.
     */
    fun resolve(ssh: SshHost): Result<PairHost> = runCatching {
        val sshArgv = buildList {
            add(SshHost.SSH)
            addAll(ssh.policyArgs(true))
            ssh.profile.port?.let {
                add("-p")
                add(it.toString())
            }
            add("-G")
            add("--") // the alias is a name, never a flag
            add(ssh.profile.destination)
        }
        val run = runProcess(sshArgv, LocalHost.childEnv(), 5L)
        check(run.exit == 0 && run.stdout.isNotBlank()) { "ssh configuration failed" }
        fromSshG(ssh.profile.name, run.stdout).getOrThrow()
    }

    /** A QR matrix with medium error correction and a two-module margin, or null if it cannot be encoded. */
    fun matrix(text: String): BitMatrix? = try {
        QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, 0, 0, mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 2
            )
        )
    } catch (e: WriterException) {
        // Text too long for any QR version ends up here.
        null
    }

    /** Whether an address is a usable IPv4 LAN address: not loopback, link-local or in 100.64.0.0/10 (CGNAT). */
    internal fun usableLanAddress(address: InetAddress): Boolean {
        if (address !is Inet4Address
            || address.isLoopbackAddress || address.isLinkLocalAddress
        ) return false

        // Java bytes are signed, so masking keeps 192 from being read as -64.
        val b = address.address.map { it.toInt() and 0xff }
        return !(b[0] == 100 && b[1] in 64..127)
    }

    /**
     * This Mac's `.local` name and LAN addresses.
     */
    fun thisMac(): List<String> {
        // If scutil fails or prints nothing, the name becomes "localhost.local".
        val local = runCatching {
            runProcess(
                listOf("/usr/sbin/scutil", "--get", "LocalHostName"), LocalHost.childEnv(),
                5L
            ).stdout.trim()
        }.getOrDefault("").ifEmpty { "localhost" } + ".local"

        val addresses = runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .filter { usableLanAddress(it) }
                .map { it.hostAddress }
        }.getOrDefault(emptyList())

        // distinct drops an address reported by more than one interface.
        return (listOf(local) + addresses).distinct()
    }
}
