/*
 * Routes clicks on the drawer list by row index: row 0 closes the sliding pane, row 1 starts
 * SettingActivity and row 2 starts AboutUsActivity, each from MainActivity.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * 抽屉<code>Drawer</code>的<code>ListView</code>的item单击事件监听器
 */
class DrawerItemClickListener implements AdapterView.OnItemClickListener{
    
    final MainActivity activity;
    
    DrawerItemClickListener(MainActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;
        // Any position outside 0 to 2 matches no case, so the click is ignored.
        switch(position){
            case 0:
                // Row 0 only closes the pane, and the user stays on MainActivity.
                activity.slidingPane.closePane();
                break;
            case 1:
                intent = new Intent(activity, SettingActivity.class);
                activity.startActivity(intent);
                break;
            case 2:
                intent = new Intent(activity, AboutUsActivity.class);
                activity.startActivity(intent);
                break;
        }
    }
    
}
