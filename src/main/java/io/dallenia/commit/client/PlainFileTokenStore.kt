/*
 * Keeps the token as the whole text of one file, written through AtomicFile. load returns null
 * when the file is absent.
 */
package io.dallenia.commit.client

import java.io.File
import java.io.IOException

/**
 * A [TokenStore] backed by a plain file.
 */
public class PlainFileTokenStore(private val file: File) : TokenStore {

    override fun load(): String? = if (file.exists()) file.readText() else null

    @Throws(IOException::class)
    override fun save(token: String) = AtomicFile.write(file, token)

    override fun delete() {
        if (file.exists()) file.delete()
    }
}
