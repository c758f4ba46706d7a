/*
 * Performs one blocking GET per call and reads the whole body into memory, so on Android it must
 * run off the main thread.
 */
package com.pelralia.droid.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET that returns the response body as UTF-8 text.
 */
public class HttpFetcher {

    public String fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(6000);
        // Six seconds to connect, ten seconds per read.
        conn.setReadTimeout(10000);
        try {
            int status = conn.getResponseCode();
            // Any other status, 204 included, throws before the body is read.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // Bytes are decoded as UTF-8 whatever charset the response declares.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Runs after the stream is closed, and also when the status check throws.
            conn.disconnect();
        }
    }

}
