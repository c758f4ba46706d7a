/*
 * Wraps an AddTimeSwitcherActivity in a Handler whose handleMessage body is empty, so any message
 * delivered to it has no effect.
 */
package com.pelralia.silvercrestsws.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

@SuppressLint("HandlerLeak")
class AddTimeSwitcherActivityHandler extends Handler
{
    final AddTimeSwitcherActivity activity;
    AddTimeSwitcherActivityHandler(AddTimeSwitcherActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
    }
}
