/*
 * Drives the counting authenticator through a lambda auth service. The service answers SUCCESS
 * only for the exact string secret and FAILED otherwise, and puts a fixed token storage file in
 * every result. JUnit 4 makes a new test instance for each test method, so each test starts with a
 * fresh authenticator and a failure count of zero.
 */
package com.jetbrains.bundle.util.auth.impl;

import com.jetbrains.bundle.api.internal.auth.AuthResult;
import com.jetbrains.bundle.util.auth.exceptions.AuthenticationException;
import com.jetbrains.bundle.util.auth.exceptions.TooManyFailedAuthAttemptsException;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AuthenticatorCountingAttemptsImplTest {
  /**
   * Only compared against the file carried by the exception; the File object is never read or
   * created on disk.
   */
  private static final File TOKEN_STORAGE = new File("backendToken.properties");

  private final AuthenticatorCountingAttemptsImpl authenticator = new AuthenticatorCountingAttemptsImpl(credentials ->
    new AuthResult("secret".equals(credentials) ? AuthResult.Code.SUCCESS : AuthResult.Code.FAILED, null, TOKEN_STORAGE));

  @Test
  public void goodTokenPassesAndResetsTheCount() throws Exception {
    // The padded token is expected to pass although the service compares exactly, so the spaces
    // must be removed before the service sees the token.
    authenticator.authenticate(" secret ");
    // Four failures keep the count one below the limit of five.
    for (int i = 0; i < AuthenticatorCountingAttemptsImpl.MAX_FAILED_ATTEMPTS - 1; i++) {
      failOnce();
    }
    authenticator.authenticate("secret");
    // Because the success reset the count, this fifth failure overall must be a plain
    // AuthenticationException rather than a refusal.
    failOnce();
  }

  @Test
  public void repeatedBadTokensAreThrottled() throws Exception {
    for (int i = 0; i < AuthenticatorCountingAttemptsImpl.MAX_FAILED_ATTEMPTS; i++) {
      failOnce();
    }
    try {
      // Even the correct token must be refused while the block lasts.
      authenticator.authenticate("secret");
      fail("a throttled authenticator accepted a token");
    } catch (TooManyFailedAuthAttemptsException e) {
      assertEquals(AuthenticatorCountingAttemptsImpl.MAX_FAILED_ATTEMPTS, e.getFailedAttemptsCount());
      // The block has only just begun, so part of the interval must still be left.
      assertTrue(e.getIntervalToWaitInMillis() > 0);
    }
  }

  private void failOnce() throws TooManyFailedAuthAttemptsException {
    try {
      authenticator.authenticate("wrong");
      fail("a wrong token was accepted");
    } catch (AuthenticationException e) {
      // The failure must carry the token storage file from the service's result.
      assertEquals(TOKEN_STORAGE, e.getTokenStorage());
    }
  }
}
