/*
 * Opens ChangePasswordActivity from SettingActivity on click. It uses an explicit intent with no
 * extras, so the password screen gets no data from the settings screen.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.Intent;
import android.view.View;

/**
 * 更改密码按钮的单击事件监听器
 * @see SettingActivity
 */
class SettingChangePasswordListener implements View.OnClickListener {

    final SettingActivity activity;

    SettingChangePasswordListener(SettingActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        //切换到ChangePasswordActivity
        Intent intent = new Intent(activity, ChangePasswordActivity.class);
        activity.startActivity(intent);
    }
    
}
