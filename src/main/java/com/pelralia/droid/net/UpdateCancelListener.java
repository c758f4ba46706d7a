/*
 * Dialog click listener for declining an update; it keeps the service reference, but its click
 * handler takes no action.
 */
package com.pelralia.droid.net;

import android.content.DialogInterface;

class UpdateCancelListener implements DialogInterface.OnClickListener {
    
    final VersionCheckService service;

    UpdateCancelListener(VersionCheckService service) {
        this.service = service;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        //do nothing
    }
    
}
