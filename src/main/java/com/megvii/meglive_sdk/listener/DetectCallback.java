/*
 * Told how a detection ended; verifyToken is null unless it succeeded. Implemented by the app.
 */
package com.megvii.meglive_sdk.listener;

public interface DetectCallback
{
    void onDetectFinish(String token, int errorCode, String errorMessage, String verifyToken);
}
