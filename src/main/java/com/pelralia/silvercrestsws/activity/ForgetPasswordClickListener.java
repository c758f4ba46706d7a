/*
 * Forwards a click on the forget-password screen's button to
 * ForgetPasswordActivity.requestPasswordReset, without looking at which view was clicked.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;

/**
 * “忘记密码”界面按钮的单击事件监听器
 */
class ForgetPasswordClickListener implements View.OnClickListener {
    
    final ForgetPasswordActivity activity;
    
    ForgetPasswordClickListener(ForgetPasswordActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        activity.requestPasswordReset();
    }
    
}
