package io.dallenia.commit.client

/** Keeps state in memory and counts saves. */
class InMemoryStateStore : StateStore {
    var state: ProtectionState = ProtectionState(); private set
    var saves = 0; private set

    /**
     * Returns a deep copy, so callers mutating the result cannot alter stored state.
     */
    override fun load(): ProtectionState = state.copyDeep()
    /**
     * Stores a deep copy and counts every call, even unchanged state.
     */
    override fun save(state: ProtectionState) { this.state = state.copyDeep(); saves++ }
}
