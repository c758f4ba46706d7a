/*
 * Forwards the checked state of a compound button to the SignupActivity. It passes true when the
 * button becomes checked and false when it is cleared.
 */
package com.pelralia.silvercrestsws.activity;

import android.widget.CompoundButton;

class SignupActivityCheckedListener implements CompoundButton.OnCheckedChangeListener
{
    final SignupActivity activity;
    SignupActivityCheckedListener(SignupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        activity.setPasswordVisible(flag);
    }
}
