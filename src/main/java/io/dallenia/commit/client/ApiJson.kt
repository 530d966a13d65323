package io.dallenia.commit.client

import kotlinx.serialization.json.Json

/** The Json for the wire and the files. */
object ApiJson {
    /**
     * Unknown keys are ignored, since answers may carry more fields; defaults are encoded, so
     * heartbeat facts send every field.
     */
    val json = Json {
        ignoreUnknownKeys = true
        // Without this, fields left at their default values would be left out of what is sent.
        encodeDefaults = true
    }
}
