/*
 * A long press on any list item switches the TimerActivity into delete mode. It shows the delete
 * bar, hides the add bar and the refresh button, and makes the adapter's checkboxes visible.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;
import android.widget.AdapterView;

class TimerActivityItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener
{
    final TimerActivity activity;
    TimerActivityItemLongClickListener(TimerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView adapterview, View view, int i, long l)
    {
        activity.deleteBar.setVisibility(View.VISIBLE);
        activity.addBar.setVisibility(View.GONE);
        activity.refreshButton.setVisibility(View.GONE);
        activity.adapter.setCheckBoxHidden(false);
        // Returning true consumes the long press, so no ordinary item click is fired for the same
        // gesture.
        return true;
    }
}
