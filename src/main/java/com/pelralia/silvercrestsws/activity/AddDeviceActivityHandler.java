/*
 * Dispatches messages to the AddDeviceActivity. Code 4369 calls startSmartLink, and code 8738
 * calls cancelSmartLink.
 */
package com.pelralia.silvercrestsws.activity;

import android.os.Handler;
import android.os.Message;

class AddDeviceActivityHandler extends Handler
{
    final AddDeviceActivity activity;
    AddDeviceActivityHandler(AddDeviceActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch(msg.what)
        {
            case 4369:
                activity.startSmartLink();
                break;
            case 8738:
                activity.cancelSmartLink();
                break;
            default:
                // Any other code falls back to Handler's default handling, which does nothing.
                super.handleMessage(msg);
                break;
        }
    }
}
