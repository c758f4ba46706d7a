/*
 * Acts as the confirm action for deleting countdown entries. It holds the list chosen before the
 * dialog opened, and on click it removes those items from the adapter, asks the activity to send
 * the deletion, then leaves delete mode.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;

import java.util.ArrayList;

class CountDownActivityConfirmClickListener implements android.view.View.OnClickListener
{
    private final ArrayList selectedItems;
    final CountDownActivity activity;
    CountDownActivityConfirmClickListener(CountDownActivity countdownactivity, ArrayList arraylist)
    {
        activity = countdownactivity;
        selectedItems = arraylist;
    }

    @Override
    public void onClick(View view)
    {
        // The adapter drops the rows before sendCountDownDeletion runs, so the list changes on
        // screen regardless of what that call does.
        activity.adapter.removeItems(selectedItems);
        activity.sendCountDownDeletion(selectedItems);
        activity.exitDeleteMode();
    }
}
