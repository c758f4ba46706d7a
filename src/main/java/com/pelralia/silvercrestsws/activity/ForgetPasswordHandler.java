/*
 * Turns result messages for the password reset request into UI updates on ForgetPasswordActivity.
 * Each handled code first hides the progress indicator. Codes 0 and 8738 then show a long toast
 * with the connect-fail or reset-fail text. Code 4369 shows the reset success view instead.
 */
package com.pelralia.silvercrestsws.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pelralia.silvercrestsws.R;

/**
 * <code>ForgetPasswordActivity</code>中的<code>Handler</code>
 * @see ForgetPasswordActivity
 */
class ForgetPasswordHandler extends Handler {
    
    final ForgetPasswordActivity activity;
    
    ForgetPasswordHandler(ForgetPasswordActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg) {
        // Codes other than 0, 8738 and 4369 match no case and leave the progress indicator
        // showing.
        switch(msg.what){
            case 0:
                activity.hideProgress();
                String msg1 = activity.getResources().getString(R.string.tip_connect_server_fail);
                Toast.makeText(activity, msg1, Toast.LENGTH_LONG).show();
                break;
            case 8738:
                activity.hideProgress();
                msg1 = activity.getResources().getString(R.string.tip_forget_password_fail);
                Toast.makeText(activity, msg1, Toast.LENGTH_LONG).show();
                break;
            case 4369:
                activity.hideProgress();
                activity.showResetSuccess();
                break;
        }
    }
    
}
