package io.dallenia.commit.client

/** A [BlocklistCache] that keeps lists in memory only. */
class InMemoryBlocklistCache : BlocklistCache {
    private val lists = mutableMapOf<String, Blocklist>()

    /**
     * Lookup needs both category and version; a different version misses even if the category is
     * cached.
     */
    override fun get(category: String, version: Long): Blocklist? =
        lists["$category@$version"]

    override fun store(blocklist: Blocklist) {
        // Overwrites any list already stored under the same category and version.
        lists["${blocklist.category}@${blocklist.version}"] = blocklist
    }
}
