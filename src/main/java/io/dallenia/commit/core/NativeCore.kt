package io.dallenia.commit.core

/**
 * The raw native boundary: each function takes JSON documents and returns
 * the core's `{"ok":true,...}` / `{"ok":false,"error",...}` envelope verbatim.
 *
 * Application code should use [CommitCore]'s typed wrappers.
 */
public object NativeCore {
    /**
     * Loading runs once, on first use of NativeCore; a load failure surfaces then, before any
     * external call can run.
     */
    init {
        // The `commit.core.lib` system property loads the library by absolute
        // path; otherwise libcommit_core is loaded from the library path.
        val lib = System.getProperty("commit.core.lib")
        // System.load needs an absolute path, while loadLibrary maps the bare name to the platform
        // file name, such as libcommit_core.so.
        if (lib != null) System.load(lib) else System.loadLibrary("commit_core")
    }

    /** Version of the native module. */
    @JvmStatic external fun version(): String

    /** Signed policy application. */
    @JvmStatic external fun policyApply(stateJson: String, envelopeJson: String, keysJson: String): String

    /** Signed release verification; `nowRfc3339` is second precision. */
    @JvmStatic external fun releaseVerify(
        envelopeJson: String,
        keysJson: String,
        nowRfc3339: String,
        clientVersion: Int,
    ): String

    /** Signed attestation verification. */
    @JvmStatic external fun attestationVerify(
        envelopeJson: String,
        keysJson: String,
        deviceId: String,
        nonce: String,
    ): String

    /** Offline runtime clamp. */
    @JvmStatic external fun clampOfflineRuntime(seconds: Long): Long
}
