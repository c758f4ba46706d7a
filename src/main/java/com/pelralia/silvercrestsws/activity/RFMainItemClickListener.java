/*
 * Handles taps in RFMainActivity's list. In multi-select mode a tap toggles that row's selection.
 * Otherwise RFSingleDeviceActivity opens with the parent device under item and the tapped RfDevice
 * under rfItem.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.pelralia.silvercrestsws.device.RfDevice;

/**
 * “子设备”界面<code>ListView</code>的Item单击事件监听器
 */
class RFMainItemClickListener implements AdapterView.OnItemClickListener {
    
    final RFMainActivity activity;
    
    RFMainItemClickListener(RFMainActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //编辑状态下切换Item的选中状态
        if(activity.rfAdapter.isMultiSelect()){
            activity.rfAdapter.toggleDevice(position);
        }
        else{
            RfDevice rfDevice = activity.rfAdapter.getDevice(position);
            Intent intent = new Intent(activity, RFSingleDeviceActivity.class);
            // Both objects travel as intent extras, so their types must be Parcelable or
            // Serializable.
            intent.putExtra("item", activity.device);
            intent.putExtra("rfItem", rfDevice);
            activity.startActivity(intent);
        }
    }
    
}
