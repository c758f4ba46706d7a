/*
 * Forwards the checked state of a compound button to the ChangePasswordActivity. It passes true
 * when the button becomes checked and false when it is cleared.
 */
package com.pelralia.silvercrestsws.activity;

import android.widget.CompoundButton;

class ChangePasswordActivityCheckedListener implements android.widget.CompoundButton.OnCheckedChangeListener
{
    final ChangePasswordActivity activity;

    ChangePasswordActivityCheckedListener(ChangePasswordActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        activity.setPasswordVisible(flag);
    }
}
