/*
 * What the stored liveness config says about the capture screen.
 */
package com.megvii.meglive_sdk.data;

public class ActivityConfig
{
    // 1 FMP, 2 action, 3 colorful.
    public int livenessType;
}
