package io.dallenia.commit.core

import kotlinx.serialization.json.JsonObject

/** Thrown when the native core rejects an operation. */
public class CoreException(
    /** Error code reported by the core, or "unknown" when none was given. */
    public val name: String,
    public val details: JsonObject,
) : Exception(name)
