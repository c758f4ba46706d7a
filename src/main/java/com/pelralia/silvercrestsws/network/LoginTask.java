/*
 * Posts a login form built from stored credentials and device details to the account endpoint and
 * reports the outcome to the caller's Handler. The constructor gathers the app version and country
 * once, and run encodes every field as a UTF-8 form body, calls postEntity and turns its result
 * into one of three empty messages.
 */
package com.pelralia.silvercrestsws.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import com.pelralia.silvercrestsws.preference.UserPrefs;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class LoginTask extends AbstractHttpTask{
	
	private Handler handler;
	private UserPrefs credentials;
	
	private String appVersion;
	private String country;
	
	public LoginTask(Context ctx, Handler handler){
		this.handler = handler;
		this.credentials = new UserPrefs(ctx);
		// appVersion stays null when the package lookup throws NameNotFoundException.
		PackageInfo info = null;
		try {
			PackageManager pm = ctx.getPackageManager();
			info = pm.getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {}
		if(info != null){
			appVersion = info.versionName;
		}
		// Country comes from the current configuration locale, so it is an empty string when that
		// locale has no region.
		country = ctx.getResources().getConfiguration().locale.getCountry();
	}

	@Override
	public void run() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("accessKey", "YOUR_ACCESS_KEY"));
		params.add(new BasicNameValuePair("username", credentials.getUsername()));
		params.add(new BasicNameValuePair("password", credentials.getPassword()));
		params.add(new BasicNameValuePair("appType", "1"));
		params.add(new BasicNameValuePair("appName", "Example Socket App"));
		params.add(new BasicNameValuePair("appVersion", appVersion));
		params.add(new BasicNameValuePair("country", country));
		params.add(new BasicNameValuePair("osVersion", Build.VERSION.RELEASE));
		
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		
		// Exactly one message is sent per run: 0 when postEntity throws, 4369 when it returns true
		// and 8738 when it returns false.
		boolean result = false;
		try{
			result = postEntity("https://api.example/api/account/login", entity);
		}catch (Exception e) {
			handler.sendEmptyMessage(0);
			return;
		}
		if(result){
			handler.sendEmptyMessage(4369);
		}else{
			handler.sendEmptyMessage(8738);
		}
	}

}
