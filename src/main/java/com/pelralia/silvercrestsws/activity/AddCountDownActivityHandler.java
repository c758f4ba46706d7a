/*
 * Wraps an AddCountDownActivity in a Handler whose handleMessage body is empty, so any message
 * delivered to it has no effect.
 */
package com.pelralia.silvercrestsws.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

@SuppressLint("HandlerLeak")
class AddCountDownActivityHandler extends Handler
{
    final AddCountDownActivity activity;
    AddCountDownActivityHandler(AddCountDownActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
    }
}
