package com.pelralia.silvercrestsws.activity;

import android.view.View;
import android.widget.AdapterView;

class CountDownActivityItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener
{
    final CountDownActivity activity;
    CountDownActivityItemLongClickListener(CountDownActivity countdownactivity)
    {
        activity = countdownactivity;
    }

    @Override
    public boolean onItemLongClick(AdapterView adapterview, View view, int i, long l)
    {
        // 0 is View.VISIBLE and 8 is View.GONE: delete controls shown, add and refresh hidden.
        activity.deleteLayout.setVisibility(0);
        activity.addLayout.setVisibility(8);
        activity.refreshButton.setVisibility(8);
        activity.adapter.setCheckBoxHidden(false);
        // True consumes the long press event.
        return true;
    }
}
