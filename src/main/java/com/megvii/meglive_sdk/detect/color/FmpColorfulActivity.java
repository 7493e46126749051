/*
 * The colorful (type 3) capture screen; the capture screen's work, with the detector made for its type.
 */
package com.megvii.meglive_sdk.detect.color;

import com.megvii.meglive_sdk.detect.fmp.FmpLivenessActivity;

public class FmpColorfulActivity extends FmpLivenessActivity
{
}
