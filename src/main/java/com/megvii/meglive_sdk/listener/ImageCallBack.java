/*
 * Gets the final frame of a detection as a Base64 JPEG. Implemented by the app.
 */
package com.megvii.meglive_sdk.listener;

public interface ImageCallBack
{
    void onImageCallBack(String image);
}
