/*
 * Copies WebView page-load progress into PrivacyPolicyActivity's progress bar and hides the bar
 * once progress reaches 100.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 隐私条款界面的WebChromeClient
 * @see PrivacyPolicyActivity
 */
class PrivacyPolicyChromeClient extends WebChromeClient {

    final PrivacyPolicyActivity activity;

    PrivacyPolicyChromeClient(PrivacyPolicyActivity activity){
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        activity.progressBar.setProgress(newProgress);
        activity.progressBar.postInvalidate();
        // Only exactly 100 hides the bar, and nothing in this class makes it visible again.
        if(newProgress == 100){
            activity.progressBar.setVisibility(View.GONE);
        }
    }

}
