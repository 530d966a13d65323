/*
 * Keeps a queue of coalesced events in one JSON file. Each synchronized operation rereads the
 * whole file, and each change rewrites it through AtomicFile, so no list is cached in memory.
 */
package io.dallenia.commit.client

import java.io.File
import kotlinx.serialization.builtins.ListSerializer

/** JSON file-backed queue of coalesced events awaiting delivery. */
class EventOutbox(private val file: File) {
    private val serializer = ListSerializer(CoalescedEvent.serializer())

    @Synchronized
    fun pending(): List<CoalescedEvent> = read()

    @Synchronized
    fun append(events: List<CoalescedEvent>) {
        if (events.isEmpty()) return
        val all = read() + events
        write(all)
    }

    @Synchronized
    fun removeFirst(count: Int) {
        val all = read()
        // Removing 5 from 3 pending events writes an empty list.
        write(all.drop(minOf(count, all.size)))
    }

    private fun read(): List<CoalescedEvent> =
        if (file.exists()) ApiJson.json.decodeFromString(serializer, file.readText()) else emptyList()

    private fun write(events: List<CoalescedEvent>) {
        AtomicFile.write(file, ApiJson.json.encodeToString(serializer, events))
    }
}
