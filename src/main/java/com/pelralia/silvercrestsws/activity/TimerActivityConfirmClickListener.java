/*
 * Acts as the confirm action for deleting timers. It holds the list chosen before the dialog
 * opened, and on click it removes those timers from the adapter, asks the activity to send the
 * deletion, then cancels delete mode.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;

import java.util.ArrayList;

class TimerActivityConfirmClickListener implements android.view.View.OnClickListener
{
    private final ArrayList selectedItems;
    final TimerActivity activity;
    TimerActivityConfirmClickListener(TimerActivity timeractivity, ArrayList arraylist)
    {
        activity = timeractivity;
        selectedItems = arraylist;
    }

    @Override
    public void onClick(View view)
    {
        // The adapter drops the rows before sendTimerDeletion runs, so the list changes on screen
        // regardless of what that call does.
        activity.adapter.removeTimers(selectedItems);
        activity.sendTimerDeletion(selectedItems);
        activity.cancelDeleteMode();
    }
}
