package io.dallenia.commit.client

import java.io.File
import java.io.IOException
import kotlinx.serialization.builtins.ListSerializer

/**
 * Durable store for events not yet synced, kept as a flat JSON file. Writes go through
 * [AtomicFile].
 */
internal class PendingEventsStore(private val file: File) {

    private val serializer = ListSerializer(EventCoalescer.Entry.serializer())

    /** Everything previously stored. A missing or unreadable file is treated as empty rather
     *  than thrown. */
    fun load(): List<EventCoalescer.Entry> {
        // A missing file means nothing is pending; decode failures also give empty, so a corrupt
        // file drops its entries.
        if (!file.exists()) return emptyList()
        return runCatching {
            ApiJson.json.decodeFromString(serializer, file.readText())
        }.getOrDefault(emptyList())
    }

    /** Replaces the stored set; an empty list deletes the file. */
    @Throws(IOException::class)
    fun save(entries: List<EventCoalescer.Entry>) {
        // An empty list deletes the file so load() returns empty without parsing.
        if (entries.isEmpty()) {
            file.delete()
            return
        }
        // Replacement is atomic, so a crash leaves either the old set or the new one.
        AtomicFile.write(file, ApiJson.json.encodeToString(serializer, entries))
    }
}
