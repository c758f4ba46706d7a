package com.pelralia.silvercrestsws.activity;

import android.view.View;

class TimerActivityClickListener implements android.view.View.OnClickListener
{
    final TimerActivity activity;
    TimerActivityClickListener(TimerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        // Every click closes the popup and leaves delete mode, regardless of the view.
        activity.dismissPopup();
        activity.cancelDeleteMode();
    }
}
