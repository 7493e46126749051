/*
 * Gets the final frame of a detection, mirrored, as a Base64 JPEG. Implemented by the app.
 */
package com.megvii.meglive_sdk.listener;

public interface MirrorImageCallBack
{
    void onMirrorImageCallBack(String image);
}
