/*
 * Connects RFSingleDeviceActivity to the service through a Messenger. On connect it stores the
 * messenger in activity.service and sends what 1 with the activity's reply messenger to register.
 * On disconnect it sets service to null. Unlike LockControlServiceConnection, it requests nothing
 * after registering.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * <code>RFSingleDeviceActivity</code>中的<code>ServiceConnection</code>
 * @see RFSingleDeviceActivity
 */
class RFSingleDeviceServiceConnection implements ServiceConnection {
    
    final RFSingleDeviceActivity activity;
    
    RFSingleDeviceServiceConnection(RFSingleDeviceActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onServiceConnected(ComponentName cn, IBinder binder){
        activity.service = new Messenger(binder);
        try{
            //注册
            Message msg = Message.obtain(null, 1);
            msg.replyTo = activity.replyMessenger;
            activity.service.send(msg);
        }
        catch(RemoteException ex){
        }
    }
    
    @Override
    public void onServiceDisconnected(ComponentName cn){
        activity.service = null;
    }

}
