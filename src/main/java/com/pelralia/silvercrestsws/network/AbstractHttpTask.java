/*
 * Base for background network jobs, run as Runnables, that talk to the HTTP service through three
 * helpers. Each helper builds a fresh DefaultHttpClient with a 6000 ms connect timeout, runs one
 * request, and shuts the client's connection manager down in a finally block, so no connection
 * outlives a call. fetchText and postEntity expect a JSON reply carrying a "success" flag and an
 * optional "msg" string, while downloadFile streams a raw body to disk. Every failure, checked or
 * not, reaches the subclass as an unchecked throw through sneakyThrow, which is why subclasses
 * catch Exception around these calls.
 */
package com.pelralia.silvercrestsws.network;

import android.util.Log;

import com.pelralia.droid.util.IoUtils;
import com.pelralia.droid.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public abstract class AbstractHttpTask implements Runnable {
    
    /**
     * Returns the body only when the status is 200, the body is not empty and its JSON has
     * "success" true; every other outcome returns null. A body that is not valid JSON makes
     * JSONObject throw, and that escapes to the caller. optBoolean yields false for a missing key,
     * so a reply without "success" counts as a failure.
     */
    protected String fetchText(String url){
        try{
            String text = null;
            HttpClient httpClient = new DefaultHttpClient();
            
            // Only the connection phase is bounded by this value; the socket read timeout is a
            // separate parameter and is not set here.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 6000);
            
            HttpGet httpGet = new HttpGet(url);
            try{
                HttpResponse response = httpClient.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if(statusCode == 200){
                    HttpEntity entity = response.getEntity();
                    text = EntityUtils.toString(entity);
                    if(!StringUtils.isEmpty(text)){
                        JSONObject json = new JSONObject(text);
                        if(!json.optBoolean("success")){
                            Log.e("AbstractHttpTask", json.optString("msg"));
                            return null;
                        }
                    }else{
                        return null;
                    }
                }else{
                    Log.e("AbstractHttpTask", "Response Status Code is not 200");
                    return null;
                }
                
            }finally{
                // Runs on the early null returns too, because they sit inside this try.
                httpClient.getConnectionManager().shutdown();
            }
            
            return text;
        }catch(Throwable t){
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Writes the body of a 200 response to file, replacing any earlier content because
     * FileOutputStream opens without append. A non-200 status becomes an IOException that leaves
     * through sneakyThrow, so the caller sees an exception rather than a return value.
     */
    protected void downloadFile(String url, File file){
        try{
            InputStream in = null;
            FileOutputStream out = null;
            HttpClient httpClient = new DefaultHttpClient();
            
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 6000);
            
            HttpGet httpGet = new HttpGet(url);
            try{
                HttpResponse response = httpClient.execute(httpGet);
                if(response.getStatusLine().getStatusCode() != 200){
                    throw new IOException("Response Status Code is not 200");
                }
                in = response.getEntity().getContent();  
                out = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                // A read may return fewer bytes than the 4096-byte buffer holds, so only bytesRead
                // bytes are written each pass, until read returns -1 at end of stream.
                while(true){
                     int bytesRead = in.read(buffer);
                     if(bytesRead == -1){
                         break;
                     }
                     out.write(buffer, 0, bytesRead);
                }
                out.flush();
            }finally{
                // Output is closed before input, and both before shutdown; this also runs after a
                // failed status check, when neither stream was opened.
                IoUtils.closeQuietly(out);
                IoUtils.closeQuietly(in);
                httpClient.getConnectionManager().shutdown();
            }
        }catch(Throwable t){
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Like fetchText, but posts entity and reduces the reply to a boolean: true only for status
     * 200 with a non-empty JSON body whose "success" is true. An empty body gives false without
     * any log entry, and a malformed body throws.
     */
    protected boolean postEntity(String url, HttpEntity entity){
        try{
            boolean success = false;
            
            HttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 6000);
            
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(entity);
            try{
                HttpResponse response = httpClient.execute(httpPost);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if(statusCode == 200){
                    HttpEntity httpEntity = response.getEntity();
                    String responseText = EntityUtils.toString(httpEntity);
                    if(!StringUtils.isEmpty(responseText)){
                        JSONObject json = new JSONObject(responseText);
                        if(json.optBoolean("success")){
                            success = true;
                        }else{
                            Log.e("AbstractHttpTask", json.optString("msg"));
                        }
                    }
                }else{
                    Log.e("AbstractHttpTask", "Response Status Code is not 200");
                }
            }finally{
                httpClient.getConnectionManager().shutdown();
            }
            
            return success;
        }catch(Throwable t){
            throw sneakyThrow(t);
        }
    }
    
    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked at run time, so the original throwable is
        // rethrown unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(t), which tells the compiler that control ends there.
        throw (T) thrown;
    }
    
}
