/*
 * Any click on the attached view asks the SettingActivity to show its logout dialog; the logout
 * itself does not happen here.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;

class SettingActivityButtonClickListener implements View.OnClickListener
{
    final SettingActivity activity;
    SettingActivityButtonClickListener(SettingActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.showLogoutDialog();
    }
}
