package io.dallenia.commit.client

import java.io.File

/**
 * Version-keyed blocklist cache in a directory. The version is part of the filename,
 * so a lookup only ever finds the copy for the requested version.
 */
class FileBlocklistCache(private val directory: File) : BlocklistCache {

    override fun get(category: String, version: Long): Blocklist? {
        val file = fileFor(category, version)
        if (!file.exists()) return null
        // A corrupt or unreadable file is treated as a cache miss, not an error.
        return runCatching {
            ApiJson.json.decodeFromString(Blocklist.serializer(), file.readText())
        }.getOrNull()
    }

    override fun store(blocklist: Blocklist) {
        runCatching {
            AtomicFile.write(
                fileFor(blocklist.category, blocklist.version),
                ApiJson.json.encodeToString(Blocklist.serializer(), blocklist),
            )
        }
        // Caching failure is never fatal.
    }

    /** Delete every cached file that isn't for `version`. */
    fun prune(version: Long) {
        // listFiles gives null when the directory is missing or unreadable; then nothing is
        // pruned.
        directory.listFiles()?.forEach { file ->
            if (!file.name.endsWith("@$version.json")) file.delete()
        }
    }

    private fun fileFor(category: String, version: Long): File {
        // Keep only safe characters so the category can't escape the directory.
        val safe = category.filter { it.isLetterOrDigit() || it == '_' || it == '-' }
        return File(directory, "$safe@$version.json")
    }
}
