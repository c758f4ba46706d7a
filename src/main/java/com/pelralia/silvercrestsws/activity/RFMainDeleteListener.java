/*
 * Marks the captured RF device list as deleted through RfDeviceDao, removes the same devices from
 * rfAdapter, and then leaves edit mode.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;

import com.pelralia.silvercrestsws.db.RfDeviceDao;

import java.util.List;

/**
 * 删除RfDevices的单击事件监听器
 * @see RFMainActivity
 */
class RFMainDeleteListener implements View.OnClickListener {
    
    final RFMainActivity activity;
    /**
     * Fixed at construction, so a click acts on the selection as it was then.
     */
    private final List devices;
    
    RFMainDeleteListener(RFMainActivity activity, List devices){
        this.activity = activity;
        this.devices = devices;
    }
    
    @Override
    public void onClick(View v) {
        new RfDeviceDao().markRfDevicesDeleted(devices);
        activity.rfAdapter.removeDevices(devices);
        activity.exitEditMode();
    }
    
}
