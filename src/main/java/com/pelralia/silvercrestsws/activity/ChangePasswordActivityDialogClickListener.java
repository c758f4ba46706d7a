/*
 * Closes the ChangePasswordActivity when any button of its dialog is pressed, since the which
 * argument is ignored.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.DialogInterface;

class ChangePasswordActivityDialogClickListener implements android.content.DialogInterface.OnClickListener
{
    final ChangePasswordActivity activity;

    ChangePasswordActivityDialogClickListener(ChangePasswordActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
