package com.pelralia.silvercrestsws.activity;

import android.os.Handler;
import android.os.Message;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.network.DeviceManager;

class EditMainDeviceHandler extends Handler {

	final EditMainDeviceActivity activity;
	
	EditMainDeviceHandler(EditMainDeviceActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case 12289:
			activity.showUpdateDialog();
			break;
		case 12290:
			// Re-read the device by MAC; the text shown is the firmware label followed by the
			// device's firmware version.
			activity.device = DeviceManager.getInstance().findDevice(activity.device.getMacAddress());
			//update the information on the screen
			String firmware = activity.getResources().getString(R.string.firmware);
			firmware += " " + activity.device.getFirmwareVersion();
			activity.firmwareView.setText(firmware);
			break;
		}
	}

}
