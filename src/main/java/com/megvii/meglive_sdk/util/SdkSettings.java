/*
 * Settings of the current session kept in Preferences: language, agreement mode, option code,
 * protocol status, and the screen config read from the stored liveness config.
 */
package com.megvii.meglive_sdk.util;

import android.content.Context;

import com.megvii.meglive_sdk.data.ActivityConfig;

import org.json.JSONObject;

public class SdkSettings
{
    public static String getLanguage(Context context)
    {
        return (String) Preferences.get(context, "megvii_liveness_language", "");
    }

    public static int getAgreementMode(Context context)
    {
        return (Integer) Preferences.get(context, "megvii_liveness_agreement_mode", 0);
    }

    public static void setAgreementMode(Context context, int mode)
    {
        Preferences.putInt(context, "megvii_liveness_agreement_mode", mode);
    }

    public static void setOptionCode(Context context, int optionCode)
    {
        Preferences.putInt(context, "megvii_liveness_option_code", optionCode);
    }

    public static void setProtocolStatus(Context context, boolean agreed)
    {
        Preferences.putBoolean(context, "megvii_liveness_protocol_status", agreed);
    }

    // A missing or unreadable config gives type 0, which no screen takes.
    public static ActivityConfig getActivityConfig(Context context)
    {
        ActivityConfig config = new ActivityConfig();
        try
        {
            config.livenessType = new JSONObject((String) Preferences.get(context, "megvii_liveness_config", "")).optInt("liveness_type", 0);
        }
        catch (Exception e)
        {
            config.livenessType = 0;
        }

        return config;
    }
}
