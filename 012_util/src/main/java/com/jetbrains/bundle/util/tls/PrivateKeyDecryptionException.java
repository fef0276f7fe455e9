/*
 * Wraps the error from a failed private key decryption, which is always given as a non-null cause.
 */
package com.jetbrains.bundle.util.tls;

import org.jetbrains.annotations.NotNull;

public class PrivateKeyDecryptionException extends Exception {
  public PrivateKeyDecryptionException(@NotNull Throwable cause) {
    super(cause);
  }

  @NotNull
  @Override
  public synchronized Throwable getCause() {
    return super.getCause();
  }
}
