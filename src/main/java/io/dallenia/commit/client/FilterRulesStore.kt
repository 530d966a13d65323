package io.dallenia.commit.client

import java.io.File
import java.io.IOException

/** Persists [FilterRules] to a file. */
class FilterRulesStore(private val file: File) {
    /** Null if nothing has been persisted yet. */
    fun load(): FilterRules? =
        if (file.exists()) ApiJson.json.decodeFromString(FilterRules.serializer(), file.readText()) else null

    /**
     * The whole encoded text goes through AtomicFile.write, so a failed save throws rather than
     * being swallowed.
     */
    @Throws(IOException::class)
    fun save(rules: FilterRules) {
        AtomicFile.write(file, ApiJson.json.encodeToString(FilterRules.serializer(), rules))
    }
}
