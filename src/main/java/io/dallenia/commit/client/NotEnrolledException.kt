package io.dallenia.commit.client

/** Thrown when the device is not enrolled. */
class NotEnrolledException : Exception("not enrolled")
