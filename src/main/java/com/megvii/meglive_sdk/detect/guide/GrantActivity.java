/*
 * The agreement screen: shows the stored agreement page; agreeing sets the protocol status and
 * opens the capture screen for the liveness type with the same extras.
 */
package com.megvii.meglive_sdk.detect.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.megvii.meglive_sdk.R;
import com.megvii.meglive_sdk.detect.action.ActionLivenessActivity;
import com.megvii.meglive_sdk.detect.color.FmpColorfulActivity;
import com.megvii.meglive_sdk.detect.fmp.FmpLivenessActivity;
import com.megvii.meglive_sdk.util.Preferences;
import com.megvii.meglive_sdk.util.SdkSettings;

public class GrantActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.megvii_grant_activity);
        ((WebView) findViewById(R.id.grant_agreement)).loadUrl((String) Preferences.get(this, "megvii_liveness_agreeUrl", ""));
        findViewById(R.id.grant_agree).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Agreement is stored in Preferences before the capture screen opens.
                SdkSettings.setProtocolStatus(GrantActivity.this, true);
                int type = getIntent().getIntExtra("liveness_type", 1);
                // Copies the whole incoming intent, so every extra, such as logoFileName and
                // liveness_type, reaches the capture screen; only the target class and
                // protocol_status change.
                Intent intent = new Intent(getIntent());
                // Type 2 opens the action screen, 3 the colorful screen, and any other value,
                // including the default 1, the base capture screen.
                intent.setClass(GrantActivity.this, type == 2 ? ActionLivenessActivity.class : type == 3 ? FmpColorfulActivity.class : FmpLivenessActivity.class);
                intent.putExtra("protocol_status", true);
                startActivity(intent);
                // Closed so that going back from the capture screen does not return here.
                finish();
            }
        });
    }
}
