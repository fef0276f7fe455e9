/*
 * Hands out the logger named for bundle startup messages.
 */
package com.jetbrains.bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleConsoleLogger {
  static Logger get() {
    return LoggerFactory.getLogger("bundle.startup");
  }
}
