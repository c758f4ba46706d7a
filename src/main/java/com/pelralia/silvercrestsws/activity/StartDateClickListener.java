/*
 * On each click, shows a DatePickerDialogFragment built with true, through AddAntiThiefActivity's
 * support fragment manager and under the tag startDate.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;

import com.pelralia.silvercrestsws.widget.DatePickerDialogFragment;

/**
 * 开始日期按钮的单击事件监听器
 * @see AddAntiThiefActivity
 */
class StartDateClickListener implements View.OnClickListener {
    
    final AddAntiThiefActivity activity;
    
    StartDateClickListener(AddAntiThiefActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        new DatePickerDialogFragment(true).show(activity.getSupportFragmentManager(), "startDate");
    }
    
}
