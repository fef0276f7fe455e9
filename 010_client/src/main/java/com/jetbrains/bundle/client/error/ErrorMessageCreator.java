/*
 * Converts an error code and its parameters into a caller-chosen result type.
 */
package com.jetbrains.bundle.client.error;

import java.util.Map;

public interface ErrorMessageCreator<T> {

    T create(ErrorCode code, Map<String, String> params);
}
