/*
 * On click, marks the device list captured at construction as deleted through DeviceDao, removes
 * the same items from MainActivity's device adapter, and then leaves edit mode.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;

import com.pelralia.silvercrestsws.db.DeviceDao;

import java.util.List;

/**
 * 删除设备的按钮的单击事件监听器
 * @see MainActivity
 */
class DeleteDevicesClickListener implements View.OnClickListener {
    
    final MainActivity activity;
    /**
     * The list is fixed at construction, so a click acts on the selection as it was then.
     */
    private final List devices;
    
    DeleteDevicesClickListener(MainActivity activity, List devices){
        this.activity = activity;
        this.devices = devices;
    }
    
    @Override
    public void onClick(View v) {
        new DeviceDao().markDevicesDeleted(devices);
        activity.deviceAdapter.removeItems(devices);
        activity.exitEditMode();
    }
    
}
