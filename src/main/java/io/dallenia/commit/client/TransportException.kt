package io.dallenia.commit.client

/** The API could not be reached or spoke an unexpected language. */
class TransportException(message: String, cause: Throwable? = null) : Exception(message, cause)
