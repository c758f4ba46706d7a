/*
 * Sends a password change for the stored account and reports the result to a Handler as an empty
 * message: 4369 when the service replies with success, 8738 when it replies with failure or a
 * non-200 status, and 0 when the request throws.
 */
package com.pelralia.silvercrestsws.network;

import android.content.Context;
import android.os.Handler;

import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.preference.UserPrefs;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class ChangePasswordTask extends AbstractHttpTask {
    
    private Handler handler;
    private String newPassword;
    
    private UserPrefs account;
    
    public ChangePasswordTask(Context context, Handler handler, String newPassword){
        this.handler = handler;
        this.newPassword = newPassword;
        // Credentials are read from account inside run, so they reflect the values stored when the
        // task runs, not when it is built.
        this.account = new UserPrefs(context);
    }

    @Override
    public void run() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("accessKey", "YOUR_ACCESS_KEY"));
        params.add(new BasicNameValuePair("username", account.getUsername()));
        // The stored password is sent unchanged, while the new one passes through
        // StringUtils.digest first.
        params.add(new BasicNameValuePair("old_password", account.getPassword()));
        params.add(new BasicNameValuePair("new_password", StringUtils.digest(newPassword)));
        HttpEntity entity = null;
        try {
            // Every Java platform supports UTF-8, so the empty catch below is not expected to run.
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }
        try{
            boolean success = postEntity("https://api.service.example/api/account/password/change", entity);
            if(success){
                handler.sendEmptyMessage(4369);
            }else{
                handler.sendEmptyMessage(8738);
            }
        }catch(Exception e){
            handler.sendEmptyMessage(0);
        }
    }

}
