/*
 * Checked exception that wraps any failure of keystore generation; the constructor takes a
 * non-null cause, and getCause is overridden only to mark its result @NotNull.
 */
package com.jetbrains.bundle.util.tls;

import org.jetbrains.annotations.NotNull;

public class KeyStoreGenerationException extends Exception {
  public KeyStoreGenerationException(@NotNull Throwable cause) {
    super(cause);
  }

  @NotNull
  @Override
  public synchronized Throwable getCause() {
    return super.getCause();
  }
}
