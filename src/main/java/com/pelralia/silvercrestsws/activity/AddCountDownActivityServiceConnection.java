package com.pelralia.silvercrestsws.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class AddCountDownActivityServiceConnection implements android.content.ServiceConnection
{
    final AddCountDownActivity activity;
    AddCountDownActivityServiceConnection(AddCountDownActivity addcountdownactivity)
    {
        activity = addcountdownactivity;
    }

    @Override
    public void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.serviceMessenger = new Messenger(ibinder);
        // what 1 with replyTo gives the service the activity's messenger for answers; a failed
        // send is silently dropped.
        Message msg = Message.obtain(null, 1);
        msg.replyTo = activity.replyMessenger;
        try
        {
            activity.serviceMessenger.send(msg);
        }
        catch(RemoteException remoteexception) { }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentname)
    {
        // Cleared on disconnect, so sends must check for null.
        activity.serviceMessenger = null;
    }
}
