/*
 * Connects EditMainDeviceActivity to the bound service. The binder becomes the activity's
 * serviceMessenger, message 1 registers the activity's replyMessenger, and on the first connection
 * the 4103 and 4101 queries follow, each carrying the device's MAC address as payload.
 * Disconnecting clears the messenger. A RemoteException ends the sequence silently, so a failed
 * registration also skips the queries.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelralia.droid.util.StringUtils;

class EditMainServiceConnection implements ServiceConnection {

	final EditMainDeviceActivity activity;
	
	EditMainServiceConnection(EditMainDeviceActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.serviceMessenger = new Messenger(service);
		try{
			Message message = Message.obtain(null, 1);
			message.replyTo = activity.replyMessenger;
			activity.serviceMessenger.send(message);
			
			// initialQueriesSent makes the 4103 and 4101 queries go out only on the first connection;
			// later reconnects send only message 1. 4103 is skipped when the location is empty.
			if(!activity.initialQueriesSent){
				activity.initialQueriesSent = true;
				// The check is on the firmware version: 4103 goes out only when the device already
				// reports a non-empty one.
				if(!StringUtils.isEmpty(activity.device.getFirmwareVersion())){
					activity.serviceMessenger.send(Message.obtain(null, 4103, activity.device.getMacAddress()));
				}
				activity.serviceMessenger.send(Message.obtain(null, 4101, activity.device.getMacAddress()));
			}
		}
		catch(RemoteException ex){
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.serviceMessenger = null;
	}

}
