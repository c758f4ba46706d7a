/*
 * Registers a new account by posting a URL-encoded form with the given username and password to
 * the signup endpoint. It reports the outcome to the caller's Handler as an empty message: 0 when
 * the request throws, 4369 when postEntity returns true, and 8738 when it returns false.
 */
package com.pelralia.silvercrestsws.network;

import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class SignupTask extends AbstractHttpTask {
	
	/**
	 * Every path through run sends exactly one of the three result codes to this handler.
	 */
	private Handler handler;
	private String username;
	private String password;
	
	public SignupTask(Handler handler, String username, String password){
		this.handler = handler;
		this.username = username;
		this.password = password;
	}

	@Override
	public void run() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("accessKey", "YOUR_ACCESS_KEY"));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("appName", "Example Wifi Plug"));
		
		UrlEncodedFormEntity entity = null;
	    try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} 
	    catch (UnsupportedEncodingException e) { }
	    
	    boolean ret = false;
	    String url = "https://server.example/api/account/signup";
	    try {
			ret = postEntity(url, entity);
		} 
	    catch (Exception e) {
	    	// Returning here means a thrown request produces only the 0 message and never also the
	    	// false-result code.
	    	handler.sendEmptyMessage(0);
	    	return;
		}
	    if(ret){
	    	handler.sendEmptyMessage(4369);
	    }
	    else{
	    	handler.sendEmptyMessage(8738);
	    }
	}

}
