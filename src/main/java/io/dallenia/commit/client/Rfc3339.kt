package io.dallenia.commit.client

import java.time.Instant
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit

/** RFC 3339 instant helpers, SECONDS precision. */
object Rfc3339 {
    /** Formats [at] as a SECONDS-precision RFC 3339 instant (e.g. `1970-01-01T00:00:00Z`). */
    fun format(at: Instant): String = at.truncatedTo(ChronoUnit.SECONDS).toString()

    /** Parses an RFC 3339 instant, or null if the string is null, empty or not one. */
    fun parse(text: String?): Instant? =
        if (text.isNullOrEmpty()) null else try {
            // Instant.parse takes only the UTC form ending in Z or an offset; fractional seconds
            // are kept, not truncated as in format.
            Instant.parse(text)
        } catch (e: DateTimeParseException) {
            // Malformed input yields null, same as empty input.
            null
        }
}
