/*
 * Closes the SignupActivity when any button of its dialog is pressed, since the which argument is
 * ignored.
 */
package com.pelralia.silvercrestsws.activity;

import android.content.DialogInterface;

class SignupActivityDialogClickListener implements android.content.DialogInterface.OnClickListener
{
    final SignupActivity activity;

    SignupActivityDialogClickListener(SignupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
