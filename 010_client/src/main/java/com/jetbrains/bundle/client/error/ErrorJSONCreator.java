/*
 * Turns an error code into an ErrorJSON holding its code, the message formatted from params, and
 * the same params map.
 */
package com.jetbrains.bundle.client.error;

import com.jetbrains.bundle.client.model.ErrorJSON;

import java.util.Map;

public class ErrorJSONCreator implements ErrorMessageCreator<ErrorJSON>{
    @Override
    public ErrorJSON create(ErrorCode code, Map<String, String> params) {
        return new ErrorJSON(code.getCode(), code.getFormattedMessage(params), params);
    }
}
