/*
 * Configures the inherited DownloadService from the start intent and then hands the start over to
 * it.
 */
package com.pelralia.silvercrestsws.service;

import android.content.Intent;
import android.os.Bundle;

import com.pelralia.droid.net.DownloadService;

public class MyDownloadApkService extends DownloadService {
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = intent.getExtras();
        // The intent must carry a remoteVersion extra; a value of X yields a file named
        // SilverCrest-X.apk under the fixed update path.
        String remoteVersion = bundle.getString("remoteVersion");
        String url = "https://updates.example/files/SilverCrest-" + remoteVersion + ".apk";
        // All three settings are applied before super.onStartCommand so the superclass sees them
        // when it handles the start.
        this.setDownloadInApp(true);
        this.setUrl(url);
        this.setSaveDir("/SilverCrest/apk");
        return super.onStartCommand(intent, flags, startId);
    }
    
}
