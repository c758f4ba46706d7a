/*
 * Links an AddTimeSwitcherActivity to a bound service through Messenger IPC. On connect it stores
 * a Messenger for the service on the activity and registers the activity's reply Messenger with
 * it. On disconnect it clears that reference.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class AddTimeSwitcherActivityServiceConnection implements android.content.ServiceConnection
{
    final AddTimeSwitcherActivity activity;
    AddTimeSwitcherActivityServiceConnection(AddTimeSwitcherActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.serviceMessenger = new Messenger(binder);
        Message msg = Message.obtain(null, 1);
        // The replyTo Messenger is the only channel the service receives for sending answers back
        // to this activity.
        msg.replyTo = activity.replyMessenger;
        try
        {
            activity.serviceMessenger.send(msg);
        }
        catch(RemoteException e) { }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // From here until the next onServiceConnected, the activity's serviceMessenger stays null.
        activity.serviceMessenger = null;
    }
}
