/*
 * Routes message codes to the TimerActivity. 0xffff dismisses the refresh dialog, 0x1000 requests
 * the timer list, and 0x3003 loads the timers; every other code is ignored.
 */
package com.pelralia.silvercrestsws.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

@SuppressLint("HandlerLeak")
class TimerActivityHandler extends Handler
{
    final TimerActivity activity;
    TimerActivityHandler(TimerActivity activity)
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
            // 0x1000 equals 4096, the code TimerActivityServiceConnection posts with a 1500 ms
            // delay, so the delayed list request arrives here.
            case 0x1000:
                activity.requestTimerList();
                break;
            case 0x3003:
                activity.loadTimers();
                break;
        }
    }
}
