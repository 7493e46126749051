/*
 * Told when the pre-stage of startLiveness starts and how it ended. Implemented by the app.
 */
package com.megvii.meglive_sdk.listener;

public interface PreCallback
{
    void onPreStart();

    void onPreFinish(String token, int errorCode, String errorMessage);
}
