/*
 * Turns the bound service's binder into AddAntiThiefActivity's serviceMessenger and registers the
 * activity's replyMessenger with it by sending message 1. On disconnect the activity's messenger
 * is set back to null. A RemoteException during registration is swallowed.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class AntiThiefServiceConnection implements ServiceConnection {

	final AddAntiThiefActivity activity;
	
	AntiThiefServiceConnection(AddAntiThiefActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.serviceMessenger = new Messenger(service);
		try{
			Message message = Message.obtain(null, 1);
			message.replyTo = activity.replyMessenger;
			activity.serviceMessenger.send(message);
		}
		catch(RemoteException ex){
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.serviceMessenger = null;
	}
	
}
