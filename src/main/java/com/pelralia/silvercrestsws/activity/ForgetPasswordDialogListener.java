/*
 * Finishes ForgetPasswordActivity when any button of its dialog is clicked. The which argument is
 * not checked, so every button closes the screen.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.DialogInterface;

/**
 * “忘记密码”界面弹出的Dialog的按钮单击事件监听器
 */
class ForgetPasswordDialogListener implements DialogInterface.OnClickListener {

    final ForgetPasswordActivity activity;

    ForgetPasswordDialogListener(ForgetPasswordActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
    
}
