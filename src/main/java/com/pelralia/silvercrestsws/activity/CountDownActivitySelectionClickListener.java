/*
 * Handles the delete action in the CountDownActivity. It takes the adapter's current selection and
 * either warns that nothing is selected or passes the selection to the activity's delete dialog.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;
import android.widget.Toast;

import com.pelralia.silvercrestsws.R;

import java.util.ArrayList;

class CountDownActivitySelectionClickListener implements android.view.View.OnClickListener
{
    final CountDownActivity activity;
    CountDownActivitySelectionClickListener(CountDownActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        ArrayList arraylist = activity.adapter.getSelectedItems();
        // A null or empty selection only shows a short toast. showDeleteDialog therefore only ever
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
