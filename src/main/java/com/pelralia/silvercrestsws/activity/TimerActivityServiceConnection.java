/*
 * Links a TimerActivity to a bound service through Messenger IPC. On connect it stores the
 * Messenger in the activity's service field, registers the reply Messenger with a what=1 message,
 * shows the refresh dialog, then requests the timer list now or later. On disconnect it clears
 * that field.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class TimerActivityServiceConnection implements android.content.ServiceConnection
{
    final TimerActivity activity;
    TimerActivityServiceConnection(TimerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.service = new Messenger(binder);
        try
        {
            Message message = Message.obtain(null, 1);
            message.replyTo = activity.replyMessenger;
            activity.service.send(message);
        }
        catch(RemoteException e) { }
        // This step runs after the try block, so the dialog appears whether or not the
        // registration send succeeded.
        activity.showRefreshDialog(activity.handler);
        // The active flag is read once and reset to false here. For example, when active is true
        // the timer list is requested now. When it is false, message 4096 reaches the handler
        // after 1500 ms, and the handler then calls requestTimerList.
        if(activity.active)
        {
            activity.active = false;
            activity.requestTimerList();
        } else
        {
            activity.handler.sendEmptyMessageDelayed(4096, 1500L);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        activity.service = null;
    }
}
