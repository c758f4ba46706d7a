/*
 * Routes message codes to the AntiThiefActivity. 0xffff dismisses the refresh dialog, 12292
 * reloads the list, and 0x1000 requests a device refresh; every other code is ignored.
 */
package com.pelralia.silvercrestsws.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

@SuppressLint("HandlerLeak")
class AntiThiefActivityHandler extends Handler
{
    final AntiThiefActivity activity;
    AntiThiefActivityHandler(AntiThiefActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch(msg.what)
        {
            case 0xffff:
                activity.dismissRefreshDialog();
                break;
            case 12292:
                activity.reloadList();
                break;
            // 0x1000 equals 4096, the code AntiThiefActivityServiceConnection posts with a 1500 ms
            // delay, so a delayed refresh arrives here.
            case 0x1000:
                activity.requestDeviceRefresh();
                break;
        }
    }
}
