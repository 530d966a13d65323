/*
 * Declares how a ProtectionState is written and read back, leaving the storage medium to
 * implementations; save may report cryptographic, keystore and I/O failures.
 */
package io.dallenia.commit.client

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Persistence for [ProtectionState]. */
public interface StateStore {
  /**
   * The cipher, key and keystore exceptions are declared for Java callers; Kotlin callers are not
   * forced to catch them.
   */
  @Throws(CertificateException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class, UnrecoverableEntryException::class, InvalidKeyException::class, InvalidAlgorithmParameterException::class, KeyStoreException::class, NoSuchProviderException::class, NoSuchAlgorithmException::class, IOException::class)
  public fun save(state: ProtectionState)

  /**
   * Nullable result, and no checked exceptions are declared, so callers must handle null
   * themselves.
   */
  public fun load(): ProtectionState?
}
