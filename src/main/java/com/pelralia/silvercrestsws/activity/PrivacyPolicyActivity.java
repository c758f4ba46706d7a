/*
 * Loads an HTML file from the app's assets into a WebView and hands the activity to a chrome
 * client for progress updates.
 */
package com.pelralia.silvercrestsws.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.pelralia.silvercrestsws.R;

/**
 * Shows the privacy policy bundled with the app; the bar tracks the page load.
 */
public class PrivacyPolicyActivity extends Activity {

    ProgressBar progressBar;

    /**
     * Has the public void (View) shape that a layout onClick handler needs; it just closes the
     * screen.
     */
    public void goBack(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);
        // Looked up before the load starts, so it exists when progress arrives.
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.setWebChromeClient(new PrivacyPolicyChromeClient(this));
        webView.loadUrl("file:///android_asset/privacy_policy.html");
    }

}
