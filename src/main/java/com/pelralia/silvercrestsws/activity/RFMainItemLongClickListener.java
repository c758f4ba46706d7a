/*
 * Enters RFMainActivity's edit mode on any long press by turning on multi-select and swapping the
 * add bar for the delete bar. Returning true consumes the press, so no click follows it.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * “子设备”界面<code>ListView</code>中Item的长按事件监听器
 */
class RFMainItemLongClickListener implements AdapterView.OnItemLongClickListener {
    
    final RFMainActivity activity;
    
    RFMainItemLongClickListener(RFMainActivity activity){
        this.activity = activity;
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        activity.rfAdapter.setMultiSelect(true);
        activity.deleteBar.setVisibility(View.VISIBLE);
        activity.addBar.setVisibility(View.GONE);
        return true;
    }
    
}
