package io.dallenia.commit.client

/** Keeps the token in memory only. */
class InMemoryTokenStore(initial: String? = null) : TokenStore {
    /**
     * Readable by callers for inspection; only save and delete change it.
     */
    var token: String? = initial; private set
    override fun load(): String? = token
    override fun save(token: String) { this.token = token }
    /**
     * Delete clears to null, so load then returns null.
     */
    override fun delete() { token = null }
}
