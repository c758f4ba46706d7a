/*
 * Starts the password change on the ChangePasswordActivity whenever the attached view is clicked;
 * the clicked view itself is never inspected.
 */
package com.pelralia.silvercrestsws.activity;

import android.view.View;

class ChangePasswordActivityClickListener implements View.OnClickListener
{
    final ChangePasswordActivity activity;
    ChangePasswordActivityClickListener(ChangePasswordActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.changePassword();
    }
}
