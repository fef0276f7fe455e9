/*
 * Shares one constant, the service descriptor file name.
 */
package com.jetbrains.bundle;

public class BundleConstants {
  public static final String DESCRIPTOR_FILE = "service.properties";

}
