/*
 * Toggles MainActivity's sliding pane. A click closes it when isOpen reports true and opens it
 * otherwise, so repeated clicks alternate the drawer.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;

/**
 * 抽屉menu图标的单击事件监听器
 */
class DrawerToggleClickListener implements View.OnClickListener{
    
    final MainActivity activity;
    
    DrawerToggleClickListener(MainActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        if(activity.slidingPane.isOpen()){
            activity.slidingPane.closePane();
        }
        else{
            activity.slidingPane.openPane();
        }
    }
    
}
