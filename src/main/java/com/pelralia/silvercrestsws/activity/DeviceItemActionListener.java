/*
 * Receives item actions from the device list widget as a source and a target position. It looks up
 * the DeviceInfo at the source position in MainActivity's adapter and hands it to moveItem. The
 * lookup runs first, so position refers to the order before the move.
 */
package com.pelralia.silvercrestsws.activity;

import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.widget.ItemActionListener;

/**
 * 设备列表Item的动作监听器
 * @see MainActivity
 */
class DeviceItemActionListener implements ItemActionListener {
    
    final MainActivity activity;
    
    DeviceItemActionListener(MainActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onItemAction(int position, int toPosition) {
        // The adapter moves the dragged device to toPosition.
        DeviceInfo item = (DeviceInfo)activity.deviceAdapter.getItem(position);
        activity.deviceAdapter.moveItem(item, toPosition);
    }
    
}
