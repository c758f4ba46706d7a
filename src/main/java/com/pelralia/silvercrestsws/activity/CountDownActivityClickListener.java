package com.pelralia.silvercrestsws.activity;

import android.view.View;

class CountDownActivityClickListener implements android.view.View.OnClickListener
{
    final CountDownActivity activity;
    CountDownActivityClickListener(CountDownActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        // Every click closes the popup and leaves delete mode, regardless of the view.
        activity.dismissPopup();
        activity.exitDeleteMode();
    }
}
