/*
 * A long press on any list item switches the CountDownActivity into delete mode. It shows the
 * delete layout, hides the add layout and the refresh button, and makes the adapter's checkboxes
 * visible.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;
import android.widget.AdapterView;

class CountDownActivityItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener
{
    final CountDownActivity activity;
    CountDownActivityItemLongClickListener(CountDownActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView adapterview, View view, int i, long l)
    {
        activity.deleteLayout.setVisibility(View.VISIBLE);
        activity.addLayout.setVisibility(View.GONE);
        activity.refreshButton.setVisibility(View.GONE);
        activity.adapter.setCheckBoxHidden(false);
        // Returning true consumes the long press, so no ordinary item click is fired for the same
        // gesture.
        return true;
    }
}
