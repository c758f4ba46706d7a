/*
 * Builds its dialog from the service instance VersionCheckService left in its static field, and
 * gives that service to the listeners of both buttons.
 */
package com.pelralia.droid.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows VersionCheckService's update offer: OK starts the download service, Cancel does nothing.
 * Closes itself with the dialog.
 */
public class UpdateDialogActivity extends Activity implements DialogInterface.OnDismissListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the screen starts without showUpdateDialog having run, so there is nothing to
        // offer and the activity ends at once.
        VersionCheckService service = VersionCheckService.current;
        if (service == null) {
            finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Version " + service.remoteVersionName + " is available. Update now?");
        builder.setPositiveButton(android.R.string.ok, new UpdateConfirmListener(service));
        builder.setNegativeButton(android.R.string.cancel, new UpdateCancelListener(service));
        AlertDialog dialog = builder.create();
        // Tying finish to dismiss covers both buttons and any other way the dialog closes.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

}
