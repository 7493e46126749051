/*
 * Holds what one server request or local start needs, once per process, and reports the end of
 * the pre-stage through FaceLivenessSdk.
 */
package com.megvii.meglive_sdk.manager;

import android.content.Context;
import android.util.Base64;

import com.megvii.meglive_sdk.core.ConfigDecryptor;
import com.megvii.meglive_sdk.core.FaceLivenessSdk;
import com.megvii.meglive_sdk.core.RequestEncoder;
import com.megvii.meglive_sdk.util.ErrorType;

import org.json.JSONObject;

public class LivenessManager
{
    /**
     * Made by the first getInstance call and reused by every later one.
     */
    private static LivenessManager instance;

    public Context context;

    // Handed to the screens by launchLivenessActivity.
    public String videoKey = "";

    public String sessionId;

    public RequestEncoder requestEncoder;

    public ConfigDecryptor decryptor;

    /**
     * Each call replaces context with the caller's application context, so the stored context is
     * not an activity's; a null context throws here.
     */
    public static synchronized LivenessManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new LivenessManager();
        }

        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Static so that ManagerCallback, running on the network thread, can end the pre-stage without
     * holding an instance.
     */
    public static void notifyPreFinish(int code, String message)
    {
        FaceLivenessSdk.getInstance().finishPreStage(code, message);
    }

    public static void notifyPreError(ErrorType errorType)
    {
        FaceLivenessSdk.getInstance().notifyError(errorType);
    }

    /**
     * The local route sends no request: it keeps the video key for the screens and ends the
     * pre-stage at once with LIVENESS_FINISH.
     */
    public void startWithLocalConfig(String token, String host1, String host2, String advancedOption, String videoKey)
    {
        this.videoKey = videoKey;
        notifyPreFinish(ErrorType.LIVENESS_FINISH.code, ErrorType.LIVENESS_FINISH.message);
    }

    // The form field "data" of a licence-and-config request; null when it can't be built.
    public String buildRequestData(int requestType, String encoded, String token, String advancedOption)
    {
        // Any JSON or encoding failure, including a null requestEncoder, lands in the catch and
        // gives null.
        try
        {
            JSONObject json = new JSONObject();
            json.put("request_type", requestType);
            json.put("data", encoded);
            json.put("biz_token", token);
            json.put("advanced_option", advancedOption);
            // A null sessionId leaves the field out, since JSONObject.put with a null value
            // removes the name.
            json.put("session_id", sessionId);
            // The server encrypts its answer with this key, and ManagerCallback decrypts with the
            // same requestEncoder, so it must not be replaced before the answer arrives.
            json.put("key", requestEncoder.key);
            return Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
