/*
 * Builds the JSON text of event records, each marked with the tag last set.
 */
package com.megvii.meglive_sdk.data;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the tag placed on every record that buildEvent makes afterwards; volatile so a tag set on
 * one thread is seen by records built on another, such as the network thread that ManagerCallback
 * runs on.
 */
public class EventLogger
{
    private static volatile String tag = "";

    public static void setTag(String newTag)
    {
        tag = newTag;
    }

    public static String toJsonString(Map<String, Object> map)
    {
        return new JSONObject(map).toString();
    }

    /**
     * Example: buildEvent("x", "t", 200) gives one object with the current tag, event x, biz_token
     * t, type 200 and the current time in milliseconds.
     */
    public static String buildEvent(String name, String token, int type)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("tag", tag);
        map.put("event", name);
        map.put("biz_token", token);
        map.put("type", type);
        map.put("time", System.currentTimeMillis());
        return toJsonString(map);
    }
}
