/*
 * Links an AddDeviceActivity to a bound service through Messenger IPC. On connect it wraps the
 * binder in a Messenger kept on the activity and sends a what=1 message that carries the
 * activity's reply Messenger. On disconnect it logs the state and clears that field.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

class AddDeviceActivityServiceConnection implements android.content.ServiceConnection
{
    final AddDeviceActivity activity;
    AddDeviceActivityServiceConnection(AddDeviceActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.serviceMessenger = new Messenger(binder);
        try
        {
            // The message is obtained and filled inside the try, so a RemoteException from send is
            // logged with its stack trace under the AddDeviceActivity tag.
            Message message = Message.obtain(null, 1);
            message.replyTo = activity.replyMessenger;
            activity.serviceMessenger.send(message);
        }
        catch(RemoteException remoteexception)
        {
            Log.e("AddDeviceActivity", remoteexception.getMessage(), remoteexception);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // Logs "mService is null" followed by true or false, which reports whether the field was
        // already null before it is cleared below.
        Log.i("AddDeviceActivity", "onServiceDisconnected mService is null" + (activity.serviceMessenger == null));
        activity.serviceMessenger = null;
    }
}
