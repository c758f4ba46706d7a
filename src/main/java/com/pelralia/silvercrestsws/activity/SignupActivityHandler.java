/*
 * Handles the outcome of a signup request for the SignupActivity. Each known code first dismisses
 * the progress indicator. It then shows a connection-failure toast, shows the success view, or
 * shows a signup-failure toast.
 */
package com.pelralia.silvercrestsws.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pelralia.silvercrestsws.R;

class SignupActivityHandler extends Handler
{
    final SignupActivity activity;
    SignupActivityHandler(SignupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        // Codes other than 0, 4369 and 8738 match no case and do nothing, so the progress
        // indicator stays visible for them.
        switch(msg.what)
        {
            case 0://连接不上服务器
                activity.dismissProgress();
                String text = activity.getResources().getString(R.string.tip_connect_server_fail);
                Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
                toast.show();
                break;
            case 4369://注册成功
                activity.dismissProgress();
                activity.showSignupSuccess();
                break;
            case 8738://注册失败
                activity.dismissProgress();
                String text2 = activity.getResources().getString(R.string.tip_signup_fail);
                Toast toast2 = Toast.makeText(activity, text2, Toast.LENGTH_LONG);
                toast2.show();
                break;
        }
    }
}
