package io.dallenia.commit.client

/** Platform at enrollment, with its wire name. */
public enum class Platform(public val wire: String) {
    /**
     * The wire strings are what gets sent; renaming a constant leaves them unchanged.
     */
    ANDROID("android"),
    WINDOWS("windows"),
    IOS("ios"),
    MACOS("macos"),
}
