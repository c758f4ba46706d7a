/*
 * Drives LoginActivity through the login result messages. Codes 0 and 8738 hide the progress
 * indicator and show a long toast with the connect-fail or login-fail text. Code 4369 starts
 * account sync. Code 13107 hides progress and calls onLoginSuccess. Other codes are ignored.
 */
package com.pelralia.silvercrestsws.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pelralia.silvercrestsws.R;

/**
 * <code>LoginActivity</code>中的<code>Handler</code>
 * @see LoginActivity
 */
class LoginHandler extends Handler {
    
    final LoginActivity activity;
    
    LoginHandler(LoginActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg){
        switch(msg.what){
            case 0:
                activity.hideProgress();
                String msg1 = activity.getResources().getString(R.string.tip_connect_server_fail);
                Toast.makeText(activity, msg1, Toast.LENGTH_LONG).show();
                break;
            case 8738:
                activity.hideProgress();
                msg1 = activity.getResources().getString(R.string.tip_login_fail);
                Toast.makeText(activity, msg1, Toast.LENGTH_LONG).show();
                break;
            case 4369:
                // Leaves the progress indicator visible; only codes 0, 8738 and 13107 hide it.
                activity.syncAccount();
                break;
            case 13107:
                activity.hideProgress();
                activity.onLoginSuccess();
                break;
        }
    }
    
}
