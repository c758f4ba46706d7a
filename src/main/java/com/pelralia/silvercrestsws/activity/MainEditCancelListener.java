/*
 * Leaves MainActivity's edit mode on click, but only while the delete bar is visible. The delete
 * bar's visibility is how this code tells that edit mode is on.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;

/**
 * “主”界面“编辑”模式下退出编辑模式的单击事件监听器
 * @see MainActivity
 */
class MainEditCancelListener implements View.OnClickListener {
    
    final MainActivity activity;
    
    MainEditCancelListener(MainActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        if(activity.deleteBar.getVisibility() == View.VISIBLE){
            activity.exitEditMode();
        }
    }
    
}
