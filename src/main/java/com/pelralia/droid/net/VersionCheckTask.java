/*
 * Fetches JSON from the first URL on a background thread and stores its versionCode and
 * versionName on the service. On the UI thread it then shows the update dialog or, when
 * showNoUpdateHint is set, a short toast saying there is no new version.
 */
package com.pelralia.droid.net;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

class VersionCheckTask extends AsyncTask<String, Integer, Boolean> {
    
    final VersionCheckService service;

    VersionCheckTask(VersionCheckService service) {
        this.service = service;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            HttpFetcher fetcher = new HttpFetcher();
            // Only urls[0] is used; any extra URLs are ignored.
            String json = fetcher.fetch(urls[0]);
            JSONObject obj = new JSONObject(json);
            service.remoteVersionCode = obj.getInt("versionCode");
            service.remoteVersionName = obj.getString("versionName");
        }
        catch (Exception e) {
        	Log.e("VersionCheckService", e.getMessage(), e);
        }

        // When the fetch or parse fails, the exception is only logged and the comparison uses
        // whatever remoteVersionCode already held.
        return service.localVersionCode < service.remoteVersionCode;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        // True only when the local code is strictly lower than the remote one; equal codes count
        // as no update.
        if (result.booleanValue()) {
            service.showUpdateDialog();
        } else if (service.showNoUpdateHint) {
            Toast.makeText(
                    service.getApplicationContext(), 
                    service.getResources().getString(com.pelralia.silvercrestsws.R.string.bugu_version_no_new), 
                    Toast.LENGTH_SHORT).show();
        }
    }
    
}
