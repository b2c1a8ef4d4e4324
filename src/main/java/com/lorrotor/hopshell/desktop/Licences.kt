/*
 * Lists the third-party libraries bundled in the desktop app, each with a display name, licence
 * wording, a licence text id and a regex over jar artifact names. A jar file name is reduced to
 * its artifact name by dropping ".jar" and a trailing version, and covers tests that name against
 * every library's pattern. The licence text id picks a resource under /licenses on the classpath.
 */
package com.lorrotor.hopshell.desktop

object Licences {
    /**
     * Shared id for every Apache-licensed entry, so text(APACHE) reads /licenses/apache-2.0.txt.
     */
    const val APACHE = "apache-2.0"

    /** Libraries bundled into the desktop app. */
    val libraries: List<Library> =
        listOf(
            Library(
                "Compose Multiplatform and AndroidX (UI, foundation, Material, runtime, " +
                    "lifecycle, saved state, navigation events)",
                "Apache 2.0",
                APACHE,
                Regex(
                    "(animation|annotation|collection|core-common|desktop|foundation|lifecycle|" +
                        "material3?|navigationevent|runtime|savedstate|ui)(-.*)?"
                ),
            ),
            Library("Skiko", "Apache 2.0", APACHE, Regex("skiko-.*")),
            Library(
                "Kotlin standard library, kotlinx.coroutines, kotlinx.serialization, " +
                    "kotlinx-datetime, atomicfu",
                "Apache 2.0",
                APACHE,
                Regex("kotlin-stdlib.*|kotlinx-.*|atomicfu.*"),
            ),
            Library(
                "JetBrains annotations, JetBrains Runtime API",
                "Apache 2.0",
                APACHE,
                Regex("annotations|jbr-api"),
            ),
            Library("JSpecify", "Apache 2.0", APACHE, Regex("jspecify")),
            Library(
                "JediTerm",
                "LGPL 3.0 or Apache 2.0 (dual); used under Apache 2.0",
                APACHE,
                Regex("jediterm-.*"),
            ),
            Library(
                "JNA",
                "LGPL 2.1 or Apache 2.0 (dual); used under Apache 2.0",
                APACHE,
                Regex("jna(-platform)?"),
            ),
            Library("ZXing", "Apache 2.0", APACHE, Regex("core")),
            Library("pty4j", "Eclipse Public License 1.0", "epl-1.0", Regex("pty4j")),
            Library("SLF4J", "MIT", "mit-slf4j", Regex("slf4j-.*")),
        )

    /** Reduce a bundled jar file name (e.g. `skiko-jvm-runtime-macos-arm64-0.9.4.jar`) to its artifact name. */
    fun artifact(jar: String): String = jar.removeSuffix(".jar").replace(Regex("-\\d[\\w.]*$"), "")

    /** Whether some library's jar pattern matches this jar's artifact name. */
    fun covers(jar: String): Boolean {
        // For skiko-jvm-runtime-macos-arm64-0.9.4.jar the version regex needs a hyphen followed by
        // a digit, so "-arm64" stays and "-0.9.4" is cut, giving skiko-jvm-runtime-macos-arm64.
        val a = artifact(jar)
        // Regex.matches needs the whole name to match, so Regex("core") accepts only "core" and
        // not "core-common".
        return libraries.any { it.jars.matches(a) }
    }

    /** Read a packaged licence text from the classpath, or an empty string if absent. */
    fun text(id: String): String =
        Licences::class.java.getResourceAsStream("/licenses/$id.txt")?.use {
            // A missing resource gives a null stream, which the elvis turns into an empty string.
            it.readBytes().toString(Charsets.UTF_8)
        } ?: ""
}
