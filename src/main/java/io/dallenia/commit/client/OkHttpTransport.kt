/*
 * Turns an HttpRequest into an OkHttp call and the reply back into an HttpResponse. Response
 * header names are lowercased, and a missing body becomes an empty array. Any IOException is
 * rethrown as TransportException.
 */
package io.dallenia.commit.client

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * An [HttpTransport] built on OkHttp.
 */
class OkHttpTransport(
    private val client: OkHttpClient = OkHttpClient(),
) : HttpTransport {

    @Throws(TransportException::class)
    override fun send(request: HttpRequest): HttpResponse {
        val builder = Request.Builder().url(request.url)
        // header() replaces any earlier value, so when a name repeats, only its last value is
        // sent.
        request.headers.forEach { (name, value) -> builder.header(name, value) }
        // Every non-null body is labelled as JSON, whatever the method.
        val body = request.body?.toRequestBody("application/json".toMediaType())
        builder.method(request.method, body)

        return try {
            client.newCall(builder.build()).execute().use { response ->
                HttpResponse(
                    status = response.code,
                    headers = response.headers.names()
                        .associate { it.lowercase() to (response.header(it) ?: "") },
                    body = response.body?.bytes() ?: ByteArray(0),
                )
            }
        } catch (e: IOException) {
            throw TransportException(e.message ?: "io", e)
        }
    }
}
