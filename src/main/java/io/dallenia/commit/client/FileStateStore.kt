package io.dallenia.commit.client

import java.io.File

/**
 * [StateStore] persisted as one JSON file, written atomically. When a [TokenStore] is
 * supplied, the device token is held there rather than in the file.
 */
class FileStateStore(
    private val file: File,
    private val tokens: TokenStore? = null,
) : StateStore {
    override fun load(): ProtectionState {
        // No file yet yields a default state.
        if (!file.exists()) return ProtectionState()
        val state = ApiJson.json.decodeFromString(ProtectionState.serializer(), file.readText())
        val identity = state.identity
        if (identity != null && tokens != null) {
            val token = tokens.load()
            // Identity and client are cleared together when the token store has nothing.
            if (token == null) {
                // No stored token: drop the identity and client.
                state.identity = null
                state.client = null
            } else {
                state.identity = identity.copy(deviceToken = token)
            }
        }
        return state
    }

    override fun save(state: ProtectionState) {
        // Deep copy, so blanking the token for disk leaves the caller's state intact.
        val onDisk = state.copyDeep()
        val identity = state.identity
        if (identity != null && tokens != null) {
            // The token is saved before the file, so a failed token save leaves the file
            // unwritten.
            tokens.save(identity.deviceToken)
            onDisk.identity = identity.copy(deviceToken = "")
        }
        AtomicFile.write(file, ApiJson.json.encodeToString(ProtectionState.serializer(), onDisk))
    }
}
