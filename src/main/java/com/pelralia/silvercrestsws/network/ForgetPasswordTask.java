/*
 * Asks the service to start password recovery for username and reports to the Handler with the
 * same empty-message codes as ChangePasswordTask: 4369 on a success reply, 8738 on a failure reply
 * or non-200 status, and 0 when the request throws.
 */
package com.pelralia.silvercrestsws.network;

import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class ForgetPasswordTask extends AbstractHttpTask {
    
    private Handler handler;
    private String username;
    
    public ForgetPasswordTask(Handler handler, String username){
        this.handler = handler;
        this.username = username;
    }

    @Override
    public void run() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("accessKey", "YOUR_ACCESS_KEY"));
        // Only the access key and username go into the form; no stored credentials are read, so
        // this task needs no Context.
        params.add(new BasicNameValuePair("username", username));
        HttpEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }
        try{
            boolean success = postEntity("https://api.service.example/api/account/password/forget", entity);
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
