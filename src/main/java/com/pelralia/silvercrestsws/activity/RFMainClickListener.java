/*
 * Leaves RFMainActivity's edit mode on any click, without checking first whether edit mode is
 * active.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;

/**
 * “子设备”界面退出编辑模式的单击事件监听器
 */
class RFMainClickListener implements View.OnClickListener {
    
    final RFMainActivity activity;
    
    RFMainClickListener(RFMainActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        activity.exitEditMode();
    }
    
}
