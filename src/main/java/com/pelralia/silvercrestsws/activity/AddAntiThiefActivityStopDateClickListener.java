/*
 * Opens a date picker dialog when the attached view is clicked. The dialog is shown through the
 * activity's support fragment manager under the tag "stopDate".
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;

import com.pelralia.silvercrestsws.widget.DatePickerDialogFragment;

class AddAntiThiefActivityStopDateClickListener implements android.view.View.OnClickListener
{
    final AddAntiThiefActivity activity;

    AddAntiThiefActivityStopDateClickListener(AddAntiThiefActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        // Each click builds and shows a new fragment, so repeated taps can put more than one
        // picker on screen.
        DatePickerDialogFragment dialogfragment = new DatePickerDialogFragment(false);
        dialogfragment.show(activity.getSupportFragmentManager(), "stopDate");
    }
}
