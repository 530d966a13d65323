/*
 * Declares a plain exception type that carries only a message string, with no cause.
 */
package io.dallenia.commit.client

class DecodingException(message: String) : Exception(message)
