/*
 * Error holding HTTP status and code; an empty message leaves no trailing space.
 */
package io.dallenia.commit.client

class ApiException(val status: Int, val code: String, message: String) :
    Exception("http $status $code $message".trimEnd())
