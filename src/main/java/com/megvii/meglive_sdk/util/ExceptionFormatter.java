/*
 * Turns an exception into the message reported to the app: its stack trace.
 */
package com.megvii.meglive_sdk.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionFormatter
{
    public static String format(Throwable throwable)
    {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
