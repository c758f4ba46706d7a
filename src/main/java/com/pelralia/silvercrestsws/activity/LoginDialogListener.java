/*
 * Finishes LoginActivity when any button of its dialog is clicked, because neither the dialog nor
 * the button index is checked.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.DialogInterface;

/**
 * “登录”界面弹出的Dialog中按钮的事件监听器
 * @see LoginActivity
 */
class LoginDialogListener implements DialogInterface.OnClickListener {
    
    final LoginActivity activity;
    
    LoginDialogListener(LoginActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface di, int i) {
        activity.finish();
    }
    
}
