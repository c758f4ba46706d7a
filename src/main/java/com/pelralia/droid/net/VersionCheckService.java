/*
 * Runs one version check per start command. It reads its settings from the intent extras into
 * fields, then hands the version file URL and itself to VersionCheckTask. The task reaches back
 * through showUpdateDialog, which publishes this instance in the static field before starting the
 * dialog activity that reads it.
 */
package com.pelralia.droid.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Checks the version file named by the "urlString" extra and, when it names a newer versionCode
 * than the installed "package", offers to start the "download" service class.
 * "notification" asks for a hint when there is no update.
 */
public class VersionCheckService extends Service {

    int localVersionCode;
    int remoteVersionCode = 0;
    String remoteVersionName;
    boolean showNoUpdateHint;
    Class<?> updateServiceClass;

    /** The service whose update the dialog screen offers. */
    static VersionCheckService current;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                // A missing or unknown class or package is only logged; the check below still
                // starts.
                updateServiceClass = Class.forName(intent.getStringExtra("download"));
                localVersionCode = getPackageManager().getPackageInfo(intent.getStringExtra("package"), 0).versionCode;
            } catch (Exception e) {
                Log.e("VersionCheckService", e.getMessage(), e);
            }
            showNoUpdateHint = intent.getBooleanExtra("notification", false);
            // Cleared so a value from an earlier start is not reused.
            remoteVersionCode = 0;
            new VersionCheckTask(this).execute(intent.getStringExtra("urlString"));
        }
        return START_NOT_STICKY;
    }

    /** A service has no window, so the confirm dialog is shown by a small activity. */
    void showUpdateDialog() {
        // Set before the activity starts, so its onCreate can find it.
        current = this;
        Intent intent = new Intent(this, UpdateDialogActivity.class);
        // Required to start an activity from a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
