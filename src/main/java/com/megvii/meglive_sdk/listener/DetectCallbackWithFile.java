/*
 * Like DetectCallback, with verifyBizStr, the path of the final frame's JPEG on success.
 * Implemented by the app.
 */
package com.megvii.meglive_sdk.listener;

public interface DetectCallbackWithFile
{
    void onDetectFinish(String token, int errorCode, String errorMessage, String verifyToken, String verifyBizStr);
}
