/*
 * Contract for storing blocklists and fetching one by category and version; a fetch may return
 * null or throw IOException.
 */
package io.dallenia.commit.client

import java.io.IOException

interface BlocklistCache {
    @Throws(IOException::class)
    fun get(category: String, version: Long): Blocklist?

    fun store(blocklist: Blocklist)
}
