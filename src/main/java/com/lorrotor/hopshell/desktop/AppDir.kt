package com.lorrotor.hopshell.desktop

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

/**
 * Mac-native app folder: `~/Library/Application Support/Binkline`.
 *
 * Existing Hopshell installs are migrated quietly. When the OS allows it we move
 * the folder itself and leave `Hopshell -> Binkline` as a compatibility symlink;
 * if the move fails, we keep using whichever folder exists instead of breaking startup.
 */
object AppDir {
    private var selected: Path? = null

    internal fun resetForTest() {
        selected = null
    }

    /**
     * The hopshell.dir property always wins; before migrate() has run, this falls back to the
     * Binkline default, not the old folder.
     */
    fun path(): String =
        System.getProperty("hopshell.dir") ?: (selected ?: Paths.get(System.getProperty("user.home"), "Library", "Application Support", "Binkline"))
            .toString()

    fun migrate(
        home: Path,
        override: String? = System.getProperty("hopshell.dir"),
        move: (Path, Path) -> Unit = { from, to -> Files.move(from, to, StandardCopyOption.ATOMIC_MOVE) }
    ): Path {
        // An explicit override skips migration entirely and becomes the selected folder.
        if (override != null) return Paths.get(override).also { selected = it }
        val support = home.resolve("Library/Application Support")
        val old = support.resolve("Hopshell")
        val next = support.resolve("Binkline")
        val result = when {
            // An existing Binkline entry, even a dangling link, or a Hopshell symlink means
            // migration already happened, so nothing is moved again.
            Files.exists(next, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(old) -> next
            // NOFOLLOW_LINKS keeps a symlink from counting as the old data folder; without a real
            // folder this is a fresh install.
            !Files.isDirectory(old, LinkOption.NOFOLLOW_LINKS) -> next
            else -> try {
                move(old, next)
                // The data has already moved, so a failed link is only logged.
                try { Files.createSymbolicLink(old, next) } catch (e: Exception) {
                    System.err.println("Could not link old data folder: ${e.message}")
                }
                next
            } catch (e: Exception) {
                System.err.println("Could not move data folder: ${e.message}")
                // Prefer Binkline if it exists after the failure; otherwise the data is still in
                // Hopshell.
                if (Files.exists(next, LinkOption.NOFOLLOW_LINKS)) next else old
            }
        }
        selected = result
        return result
    }
}
