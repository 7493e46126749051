/*
 * The result codes reported to the app, each with its message; ILLEGAL_PARAMETER's message is a
 * format that takes the name of the rejected field.
 */
package com.megvii.meglive_sdk.util;

public enum ErrorType
{
    LIVENESS_FINISH(1000, "LIVENESS_FINISH"),
    ILLEGAL_PARAMETER(1001, "ILLEGAL_PARAMETER:%s"),
    MOBILE_PHONE_NOT_SUPPORT(1002, "MOBILE_PHONE_NOT_SUPPORT"),
    REQUEST_FREQUENTLY(1003, "REQUEST_FREQUENTLY"),
    NETWORK_ERROR(1004, "NETWORK_ERROR"),
    LIVENESS_UNKNOWN_ERROR(1005, "LIVENESS_UNKNOWN_ERROR");

    public final int code;

    public final String message;

    ErrorType(int code, String message)
    {
        this.code = code;
        this.message = message;
    }
}
