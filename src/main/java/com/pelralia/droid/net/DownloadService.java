/*
 * Either hands the URL to a viewer or downloads the file itself on a background thread, then asks
 * the system to open it as an APK. The setters must run before onStartCommand, because its in-app
 * branch reads the fields. The service stops itself once the viewer is launched or once the worker
 * ends, whether or not the download succeeded.
 */
package com.pelralia.droid.net;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.pelralia.droid.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK at url into the app's external files dir (or files dir) plus saveDir, then
 * opens the installer. Subclasses set url and saveDir in onStartCommand before calling super.
 */
public class DownloadService extends Service {

    private boolean downloadInApp;
    private String url;
    private String saveDir;

    public void setDownloadInApp(boolean downloadInApp) {
        this.downloadInApp = downloadInApp;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag defaults to false, so unless setDownloadInApp(true) was called, the URL opens
        // in a viewer.
        if (!downloadInApp) {
            // leave the download to the browser
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed because the activity is started from a service, not from an activity.
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(view);
            stopSelf();
            return START_NOT_STICKY;
        }
        // The external files dir is null when shared storage is unavailable.
        File base = getExternalFilesDir(null);
        if (base == null) {
            base = getFilesDir();
        }
        // A null saveDir stores the file directly in base.
        final File dir = new File(base, saveDir == null ? "" : saveDir);
        // Copied into a final local so the thread keeps the URL given at start.
        final String fileUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The name is the URL's last path segment, e.g. ".../files/app-2.apk" gives
                // "app-2.apk".
                File file = new File(dir, Uri.parse(fileUrl).getLastPathSegment());
                try {
                    download(fileUrl, file);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(install);
                } catch (IOException e) {
                    Log.e("DownloadService", e.getMessage(), e);
                    // Removes a partly written file so a failed download leaves nothing behind.
                    file.delete();
                } finally {
                    // Runs on every outcome, so the service does not outlive the thread.
                    stopSelf();
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    private static void download(String url, File file) throws IOException {
        file.getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Six seconds to connect, thirty seconds per read.
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(30000);
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // Any status but 200 is an error, raised before any file is created.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            // Closed in reverse order of opening; each close ignores a null left by an early
            // failure.
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
            conn.disconnect();
        }
    }

}
