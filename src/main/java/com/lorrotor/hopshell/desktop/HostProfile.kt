package com.lorrotor.hopshell.desktop

/** A saved host: a name you pick and the ssh destination behind it. */
data class HostProfile(
    val name: String,
    /** Anything `ssh` accepts: an alias, a hostname, or `user@host`. */
    val destination: String,
    /** null = ssh's default. */
    val port: Int? = null,
) {
    /**
     * A set port must be 1..65535; null passes and leaves the choice to ssh.
     */
    val valid: Boolean
        get() = validName(name) && validDestination(destination) && (port == null || port in 1..65535)

    companion object {
        // 1 to 40 characters, no surrounding whitespace, and no control characters, so no tab or
        // newline.
        fun validName(name: String): Boolean =
            name.length in 1..40 && name == name.trim() && name.none { it.isISOControl() }

        /**
         * Alias, IP or hostname, IPv6 in brackets, user@host, '-' included.
         * A leading dash could read as an option, so the first character is stricter.
         */
        fun validDestination(d: String): Boolean =
            d.length <= 255 && Regex("""^[A-Za-z0-9_.@:%\[\]][A-Za-z0-9_.@:%\[\]-]*$""").matches(d)
    }
}
