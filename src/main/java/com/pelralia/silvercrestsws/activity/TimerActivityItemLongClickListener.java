package com.pelralia.silvercrestsws.activity;

import android.view.View;
import android.widget.AdapterView;

class TimerActivityItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener
{
    final TimerActivity activity;
    TimerActivityItemLongClickListener(TimerActivity timeractivity)
    {
        activity = timeractivity;
    }

    @Override
    public boolean onItemLongClick(AdapterView adapterview, View view, int i, long l)
    {
        // 0 is View.VISIBLE and 8 is View.GONE: delete bar shown, add and refresh hidden.
        activity.deleteBar.setVisibility(0);
        activity.addBar.setVisibility(8);
        activity.refreshButton.setVisibility(8);
        activity.adapter.setDeleteMode(false);
        // Returning true consumes the long press.
        return true;
    }
}
