/*
 * Routes message codes to the CountDownActivity. 0xffff dismisses the refresh dialog, 12291
 * reloads the list, and 0x1000 requests a device refresh; every other code is ignored.
 */
package com.pelralia.silvercrestsws.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

@SuppressLint("HandlerLeak")
class CountDownActivityHandler extends Handler
{
    final CountDownActivity activity;
    CountDownActivityHandler(CountDownActivity activity)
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
            case 12291:
                activity.reloadList();
                break;
            // 0x1000 equals 4096, the code CountDownActivityServiceConnection posts with a 1500 ms
            // delay, so a delayed refresh arrives here.
            case 0x1000:
                activity.requestDeviceRefresh();
                break;
        }
    }
}
