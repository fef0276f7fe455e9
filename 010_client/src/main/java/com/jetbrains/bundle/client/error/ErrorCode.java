/*
 * Pairs a code string with a message built from named parameters.
 */
package com.jetbrains.bundle.client.error;

import java.util.Map;

public interface ErrorCode {

    String getCode();

    String getFormattedMessage(Map<String, String> params);
}
