/*
 * Replaces a file's text by writing a sibling .tmp file, limiting it to owner read and write where
 * POSIX permissions exist, then renaming it over the target in one step.
 */
package io.dallenia.commit.client

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission

object AtomicFile {
    @Throws(IOException::class)
    fun write(file: File, contents: String) {
        file.parentFile?.mkdirs()
        val temporary = File(file.path + ".tmp")
        temporary.writeText(contents)
        try {
            Files.setPosixFilePermissions(
                temporary.toPath(),
                setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
            )
        } catch (_: UnsupportedOperationException) {
            // The file system does not support POSIX permissions.
        }
        // Atomic rename: readers see the old or new contents, never partial ones.
        Files.move(
            temporary.toPath(), file.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
        )
    }
}
