/*
 * Puts MainActivity into edit mode on a long press. It shows the back icon and delete bar, hides
 * the menu icon, refresh icon and add bar, enables drag reordering and shows the item check boxes.
 * The same state is set whichever row is pressed.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * “主”界面<code>ListView</code>中Item的长按事件监听器
 * @see MainActivity
 */
class MainItemLongClickListener implements AdapterView.OnItemLongClickListener {
    
    final MainActivity activity;
    
    MainItemLongClickListener(MainActivity activity){
        this.activity = activity;
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        activity.backIcon.setVisibility(View.VISIBLE);
        activity.menuIcon.setVisibility(View.GONE);
        activity.refreshIcon.setVisibility(View.GONE);
        activity.deleteBar.setVisibility(View.VISIBLE);
        activity.addBar.setVisibility(View.GONE);
        //启用拖拽
        activity.deviceList.setDragEnabled(true);
        activity.deviceAdapter.setCheckBoxHidden(false);
        //返回true表示已处理长按，不再触发单击事件
        return true;
    }
    
}
