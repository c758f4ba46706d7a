/*
 * On each run, sends query 4101 with the device's MAC through the activity's serviceMessenger. The
 * field is read when the task fires, so the activity must hold a connected messenger at that
 * moment.
 */
package com.pelralia.silvercrestsws.activity;

import android.os.Message;
import android.os.RemoteException;

import java.util.TimerTask;

class FirmwareQueryTask extends TimerTask {

	final EditMainDeviceActivity activity;
	
	FirmwareQueryTask(EditMainDeviceActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void run() {
		try{
			activity.serviceMessenger.send(Message.obtain(null, 4101, activity.device.getMacAddress()));
		}
		catch(RemoteException ex){
			ex.printStackTrace();
		}
	}

}
