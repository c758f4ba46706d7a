/*
 * Dialog click handler that sends 4104 with the device's MAC through EditMainDeviceActivity's
 * serviceMessenger, then shows a finish toast. The handler does not check which button was
 * pressed. If sending throws a RemoteException, the toast is skipped.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.DialogInterface;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import com.pelralia.silvercrestsws.R;

class UpdateConfirmListener implements android.content.DialogInterface.OnClickListener {
	final EditMainDeviceActivity activity;

	UpdateConfirmListener(EditMainDeviceActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try{
			activity.serviceMessenger.send(Message.obtain(null, 4104, activity.device.getMacAddress()));
			// The toast appears as soon as the message is handed over, without waiting for any
			// reply.
			Toast.makeText(activity, activity.getResources().getString(R.string.update_finish_tip), Toast.LENGTH_LONG).show();
		}
		catch(RemoteException ex){
		}
	}
}
