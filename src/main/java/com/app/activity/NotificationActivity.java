/*
 * Shows a WebView that loads the "pushNotifURL" extra, or the shop's https home page when that
 * extra is absent, then asks Util to schedule the background voucher check.
 */
package com.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.app.constant.AppConstant;
import com.app.services.Util;

// The launcher, showing the shop's page, and the voucher page that a notification's tap opens.
public class NotificationActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);

        String url = getIntent().getStringExtra("pushNotifURL");
        webView.loadUrl(url != null ? url : "https://" + AppConstant.BASED_URL);

        // Later launches in the same process schedule nothing, because Util's flag is already set.
        Util.scheduleJob(getApplicationContext()); // the voucher check's first run
    }
}
