/*
 * Click handler for a row's power switch; it marks the device as switching, sends the toggle
 * through the hosting activity and schedules a follow-up message to the adapter's handler.
 */
package com.pelralia.silvercrestsws.adapter;

import android.os.Message;
import android.view.View;

import com.pelralia.silvercrestsws.activity.MainActivity;
import com.pelralia.silvercrestsws.device.DeviceInfo;

class DeviceSwitchClickListener implements View.OnClickListener {
    
    final DeviceAdapter adapter;
    private final DeviceInfo device;

    DeviceSwitchClickListener(DeviceAdapter adapter, DeviceInfo device) {
		this.adapter = adapter;
		this.device = device;
	}

	@Override
	public void onClick(View v) {
		// The refresh lets getView swap the switch for the progress bar before the toggle is sent.
		device.setSwitching(true);
		adapter.notifyDataSetChanged();
		((MainActivity)adapter.context).sendDeviceToggle(device);
		//设置超时检测
		Message message = adapter.handler.obtainMessage(4096, device);
		// The message carries what 4096 and the device as obj, and it is delivered to the
		// adapter's handler after 3000 ms.
		adapter.handler.sendMessageDelayed(message, 3000L);
	}
    
}
