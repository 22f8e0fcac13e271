/*
 * Value object passed to the billing callbacks; isSuccess and isFailure both come from the one
 * code field, so they always disagree.
 */
package com.dalrolia.debug;

/**
 * Outcome of a billing call: a response code, where 0 means success, and a message.
 */
public class ErrorDetail {

    private final int code;
    private final String message;

    public ErrorDetail(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // For code 3 and message "Busy" this yields "ErrorDetail: Busy (code 3)".
        return "ErrorDetail: " + message + " (code " + code + ")";
    }
}
