/*
 * The action (type 2) capture screen; the capture screen's work, with the detector made for its type.
 */
package com.megvii.meglive_sdk.detect.action;

import com.megvii.meglive_sdk.detect.fmp.FmpLivenessActivity;

public class ActionLivenessActivity extends FmpLivenessActivity
{
}
