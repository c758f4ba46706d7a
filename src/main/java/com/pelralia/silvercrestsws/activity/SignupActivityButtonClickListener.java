/*
 * Any click on the attached view starts a signup attempt on the SignupActivity; the clicked view
 * is not inspected.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;

class SignupActivityButtonClickListener implements View.OnClickListener
{
    final SignupActivity activity;
    SignupActivityButtonClickListener(SignupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.attemptSignup();
    }
}
