/*
 * Makes the id of one server request's session.
 */
package com.megvii.meglive_sdk.util;

import java.util.UUID;

public class SessionId
{
    public static String create()
    {
        return UUID.randomUUID().toString();
    }
}
