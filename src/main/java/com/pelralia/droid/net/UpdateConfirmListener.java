/*
 * On confirm, starts the service class held in updateServiceClass with an Intent that carries the
 * remote version name under the extra key remoteVersion.
 */
package com.pelralia.droid.net;

import android.content.DialogInterface;
import android.content.Intent;

class UpdateConfirmListener implements DialogInterface.OnClickListener {
    
    final VersionCheckService service;

    UpdateConfirmListener(VersionCheckService service) {
        this.service = service;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent(service.getApplicationContext(), service.updateServiceClass);
        // remoteVersionName is written by VersionCheckTask's background fetch before the dialog is
        // shown.
        i.putExtra("remoteVersion", service.remoteVersionName);
        service.startService(i);
    }
    
}
