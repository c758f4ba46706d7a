/*
 * Handles the delete action in the TimerActivity. It takes the adapter's checked timers and either
 * warns that nothing is selected or passes them to the activity's delete dialog.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;
import android.widget.Toast;

import com.pelralia.silvercrestsws.R;

import java.util.ArrayList;

class TimerActivitySelectionClickListener implements android.view.View.OnClickListener
{
    final TimerActivity activity;
    TimerActivitySelectionClickListener(TimerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        ArrayList arraylist = activity.adapter.getCheckedTimers();
        // A null or empty list only shows a short toast. showDeleteDialog therefore only ever
        // receives a non-empty list from this listener.
        if(arraylist == null || arraylist.isEmpty())
        {
            String text = activity.getResources().getString(R.string.tip_nothing_selected);
            android.widget.Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
            toast.show();
        } else
        {
            activity.showDeleteDialog(arraylist);
        }
    }
}
