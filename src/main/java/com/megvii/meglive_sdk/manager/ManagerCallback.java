/*
 * Handles the server's answer to a licence-and-config request: a 200 answer carries the config,
 * encrypted with the request's key, which is stored as the local route stores its config; every
 * answer ends in one finish of the pre-stage.
 */
package com.megvii.meglive_sdk.manager;

import android.util.Base64;

import com.megvii.meglive_sdk.data.EventLogger;
import com.megvii.meglive_sdk.util.ErrorType;
import com.megvii.meglive_sdk.util.ExceptionFormatter;
import com.megvii.meglive_sdk.util.GlobalState;
import com.megvii.meglive_sdk.util.Preferences;
import com.megvii.meglive_sdk.util.SdkSettings;

import org.json.JSONObject;

public class ManagerCallback
{
    private final LivenessManager manager;

    private final String token;

    /**
     * The token is used only for the event record of the answer.
     */
    public ManagerCallback(LivenessManager manager, String token)
    {
        this.manager = manager;
        this.token = token;
    }

    // status is -1 when no answer came.
    public void onResponse(int status, String body)
    {
        // One record per answer, success or failure, with the HTTP status as its type; status -1
        // is logged as failed.
        GlobalState.addRecord(EventLogger.buildEvent(status == 200 ? "get_license_and_config_success" : "get_license_and_config_failed", token, status));
        // No answer ends the pre-stage through notifyPreError with NETWORK_ERROR; body is null in
        // this case.
        if (status == -1)
        {
            LivenessManager.notifyPreError(ErrorType.NETWORK_ERROR);
            return;
        }

        try
        {
            // A body that is not JSON lands in the catch; for non-200 answers the raw body then
            // becomes the message.
            JSONObject json = new JSONObject(body);
            if (status != 200)
            {
                // Non-200 JSON answers report the server's error field, or the whole body when
                // that field is absent.
                LivenessManager.notifyPreFinish(ErrorType.LIVENESS_UNKNOWN_ERROR.code, json.optString("error", body));
                return;
            }

            // Decrypts with the key that went into the request; bad Base64, a wrong key or a
            // missing config field throws into the catch.
            byte[] data = manager.decryptor.decrypt(manager.requestEncoder.key, Base64.decode(json.getString("config"), Base64.DEFAULT));
            JSONObject config = new JSONObject(new String(data, "UTF-8"));
            JSONObject livenessConfig = config.getJSONObject("liveness_config");
            // The video key is moved out of the config before storing, so the stored text does not
            // hold it; a missing key sets videoKey to empty.
            manager.videoKey = livenessConfig.optString("encrypt_liveness_video_key", "");
            livenessConfig.remove("encrypt_liveness_video_key");
            Preferences.putString(manager.context, "megvii_liveness_config", livenessConfig.toString());
            // A missing licence_time stores 0, the same default that ModelValidator.getLicenseTime
            // reads back.
            Preferences.putLong(manager.context, "megvii_liveness_license_time", config.optLong("license_time", 0L));
            SdkSettings.setAgreementMode(manager.context, 1);
        }
        catch (Exception e)
        {
            // For 200 answers the stack trace of the failure is reported, for others the body.
            LivenessManager.notifyPreFinish(ErrorType.LIVENESS_UNKNOWN_ERROR.code, status == 200 ? ExceptionFormatter.format(e) : body);
            return;
        }

        // Reached only after everything is stored, so each answer ends the pre-stage through
        // exactly one notify call.
        LivenessManager.notifyPreFinish(ErrorType.LIVENESS_FINISH.code, ErrorType.LIVENESS_FINISH.message);
    }
}
