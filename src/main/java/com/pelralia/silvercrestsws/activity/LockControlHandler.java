/*
 * Runs LockControlActivity's update steps on the handler's thread: code 12290 rebuilds the view
 * and code 4096 asks for fresh device info. LockToggleClickListener posts 4096 with a delay after
 * it sends a lock command.
 */
package com.pelralia.silvercrestsws.activity;

import android.os.Handler;
import android.os.Message;

/**
 * <code>LockControlActivity</code>中的<code>Handler</code>
 * @see LockControlActivity
 */
class LockControlHandler extends Handler {

    final LockControlActivity activity;

    LockControlHandler(LockControlActivity activity){
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what){
            case 12290:
                //更新UI
                activity.initView();
                break;
            case 4096:
                activity.requestDeviceInfo();
                break;
        }
    }

}
