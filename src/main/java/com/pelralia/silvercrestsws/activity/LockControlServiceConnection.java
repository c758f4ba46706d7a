/*
 * Binds LockControlActivity to its service through a Messenger. On connect it stores the
 * messenger, registers the activity's reply messenger with a what 1 message, then requests device
 * info. On disconnect it clears the messenger, so senders must check it for null.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * <code>Service</code>的连接
 * @see LockControlActivity
 */
class LockControlServiceConnection implements ServiceConnection {

    final LockControlActivity activity;

    LockControlServiceConnection(LockControlActivity activity){
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName cn, IBinder binder) {
        activity.service = new Messenger(binder);
        try {
            //注册
            Message msg = Message.obtain(null, 1);
            msg.replyTo = activity.replyMessenger;
            activity.service.send(msg);
        }
        catch(RemoteException ex){
        }
        // Sits outside the try, so it runs even if registration threw.
        activity.requestDeviceInfo();
    }

    @Override
    public void onServiceDisconnected(ComponentName cn) {
        activity.service = null;
    }

}
