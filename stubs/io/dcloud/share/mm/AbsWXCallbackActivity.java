package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for DCloud's WeChat share module: the Activity WeChat opens with its reply after a
 * share or sign-in. It takes the reply (its intent) and finishes; nothing is sent on to WeChat's SDK.
 */
public class AbsWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
