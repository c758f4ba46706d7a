/*
 * Connects MainActivity to the background service through a Messenger and sends its start-up
 * messages in order. What 1 registers the reply messenger. 8193 follows if the application has a
 * network start pending, and 8195 with FALSE follows if the activity is a re-login. Disconnection
 * clears serviceMessenger.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelralia.silvercrestsws.MyApplication;

/**
 * <code>Service</code>的连接
 * @see MainActivity
 */
class MainServiceConnection implements ServiceConnection {
    
    final MainActivity activity;
    
    MainServiceConnection(MainActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onServiceConnected(ComponentName cn, IBinder binder){
        activity.serviceMessenger = new Messenger(binder);
        // If any send throws, the remaining steps are skipped; when registration fails, the
        // pending flag stays set.
        try{
            //注册
            Message msg = Message.obtain(null, 1);
            msg.replyTo = activity.replyMessenger;
            activity.serviceMessenger.send(msg);
            MyApplication app = MyApplication.getInstance();
            // The networkStartPending flag is consumed once. It is cleared before 8193 is sent, so a
            // later reconnect does not resend it.
            if(app.isNetworkStartPending()){
                app.setNetworkStartPending(false);
                msg = Message.obtain(null, 8193);
                activity.serviceMessenger.send(msg);
            }
            //如果是重新登录，则发送消息给Service
            if(activity.reLogin){
                msg = Message.obtain(null, 8195, Boolean.FALSE);
                activity.serviceMessenger.send(msg);
            }
        }
        catch(RemoteException ex){
        }
    }
    
    @Override
    public void onServiceDisconnected(ComponentName cn){
        activity.serviceMessenger = null;
    }
    
}
