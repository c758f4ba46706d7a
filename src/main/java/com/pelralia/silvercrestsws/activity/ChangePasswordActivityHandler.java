/*
 * Handles the outcome of a password change for the ChangePasswordActivity. Each known code first
 * hides the progress indicator. It then shows a connection-failure toast, saves the new password
 * and shows a success dialog, or shows a change-failure toast.
 */
package com.pelralia.silvercrestsws.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.preference.UserPrefs;

class ChangePasswordActivityHandler extends Handler
{
    final ChangePasswordActivity activity;
    ChangePasswordActivityHandler(ChangePasswordActivity activity)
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
                activity.hideProgress();
                String text = activity.getResources().getString(R.string.tip_connect_server_fail);
                Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
                toast.show();
                break;
            case 4369://修改成功
                activity.hideProgress();
                UserPrefs prefs = new UserPrefs(activity);
                // The password is read from the input field again when the reply arrives and is
                // trimmed of surrounding whitespace before UserPrefs stores it.
                String password = activity.passwordInput.getText().toString().trim();
                prefs.setPassword(password);
                activity.showSuccessDialog();
                break;
            case 8738://修改失败
                activity.hideProgress();
                String text2 = activity.getResources().getString(R.string.tip_change_password_fail);
                Toast toast2 = Toast.makeText(activity, text2, Toast.LENGTH_LONG);
                toast2.show();
                break;
        }
    }
}
