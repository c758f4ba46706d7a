/*
 * Leaves MainActivity's edit mode on any click. Unlike MainEditCancelListener, it does not first
 * check that edit mode is active.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;

/**
 * “主”界面退出编辑模式的单击事件监听器
 */
class MainClickListener implements View.OnClickListener {
    
    final MainActivity activity;
    
    MainClickListener(MainActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        activity.exitEditMode();
    }
    
}
