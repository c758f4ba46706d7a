/*
 * Logs the user out through the SettingActivity when any dialog button is pressed, because the
 * which argument is never checked.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.DialogInterface;

class SettingActivityDialogClickListener implements android.content.DialogInterface.OnClickListener
{
    final SettingActivity activity;
    SettingActivityDialogClickListener(SettingActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.logout();
    }
}
