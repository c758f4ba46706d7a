/*
 * Links an AntiThiefActivity to a bound service through Messenger IPC. On connect it stores a
 * Messenger for the service, registers the activity's reply Messenger with a what=1 message, shows
 * the refresh dialog, then starts a device refresh now or later. On disconnect it clears the
 * stored Messenger.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class AntiThiefActivityServiceConnection implements android.content.ServiceConnection
{
    final AntiThiefActivity activity;
    AntiThiefActivityServiceConnection(AntiThiefActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.serviceMessenger = new Messenger(binder);
        try
        {
            Message message = Message.obtain(null, 1);
            message.replyTo = activity.replyMessenger;
            activity.serviceMessenger.send(message);
        }
        catch(RemoteException e) { }
        // This step runs after the try block, so the dialog appears whether or not the
        // registration send succeeded.
        activity.showRefreshDialog(activity.handler);
        // The ready flag is read once and reset to false here. For example, when ready is true the
        // refresh is requested now. When it is false, message 4096 reaches the handler after 1500
        // ms, and the handler then calls requestDeviceRefresh.
        if(activity.ready)
        {
            activity.ready = false;
            activity.requestDeviceRefresh();
        } else
        {
            activity.handler.sendEmptyMessageDelayed(4096, 1500L);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        activity.serviceMessenger = null;
    }
}
