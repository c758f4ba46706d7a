/*
 * Pushes locally pending Wi-Fi and RF device changes to the server, one form post per device. run
 * reads the unsynced rows from each DAO and dispatches on the row's operation. Operations 1 and 2
 * go to the edit endpoint with the full device fields, and operation 3 goes to the delete endpoint
 * with only the identifying keys. A row is passed to applySyncResult only when postEntity returns
 * true, so failed or thrown posts leave it unsynced for a later run. A flag on MyApplication keeps
 * a second run from doing work while one is in progress.
 */
package com.pelralia.silvercrestsws.network;

import android.content.Context;
import android.util.Log;

import com.pelralia.silvercrestsws.MyApplication;
import com.pelralia.silvercrestsws.db.DeviceDao;
import com.pelralia.silvercrestsws.db.RfDeviceDao;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.device.RfDevice;
import com.pelralia.silvercrestsws.preference.UserPrefs;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class SynchUpDeviceTask extends AbstractHttpTask {
	
	/**
	 * Supplies the username and password sent with every request, read again for each post.
	 */
	private UserPrefs accountStore;
	
	public SynchUpDeviceTask(Context context){
		accountStore = new UserPrefs(context);
	}
	
	/**
	 * Sends every editable field of the Wi-Fi row. sortIndex goes out as orderNumber, and numeric
	 * values are turned into text with String.valueOf.
	 */
	private void uploadWifiDevice(DeviceInfo obj){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("accessKey", "YOUR_ACCESS_KEY"));
		params.add(new BasicNameValuePair("username", accountStore.getUsername()));
		params.add(new BasicNameValuePair("password", accountStore.getPassword()));
		params.add(new BasicNameValuePair("macAddress", obj.getMacAddress()));
		params.add(new BasicNameValuePair("companyCode", obj.getCompanyCode()));
		params.add(new BasicNameValuePair("deviceType", obj.getDeviceType()));
		params.add(new BasicNameValuePair("authCode", obj.getAuthCode()));
		params.add(new BasicNameValuePair("deviceName", obj.getDeviceName()));
		params.add(new BasicNameValuePair("imageName", obj.getImageName()));
		params.add(new BasicNameValuePair("orderNumber", String.valueOf(obj.getSortIndex())));
		params.add(new BasicNameValuePair("lastOperation", String.valueOf(obj.getLastOperation())));
		
		UrlEncodedFormEntity entity = null;
	    try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} 
	    catch (UnsupportedEncodingException e1) {
			Log.e("SynchUpDeviceTask", e1.getMessage(), e1);
		}
	    
	    boolean ret = false;
	    String url = "https://server.example/api/device/wifi/edit";
	    try {
			ret = postEntity(url, entity);
		} 
	    catch (Exception e) {
	    	Log.e("SynchUpDeviceTask", e.getMessage(), e);
		}
	    // Only a true result records the sync. A false return, or an exception that leaves ret
	    // false, keeps the row in the unsynced set so that run picks it up again.
	    if(ret){
	    	DeviceDao dao = new DeviceDao();
	    	dao.applySyncResult(obj);
	    }
	}
	
	/**
	 * This is the RF counterpart of uploadWifiDevice. The device is sent with macAddress plus
	 * addressCode and its type, in place of the Wi-Fi company, device-type and auth fields.
	 */
	private void uploadRfDevice(RfDevice obj){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("accessKey", "YOUR_ACCESS_KEY"));
		params.add(new BasicNameValuePair("username", accountStore.getUsername()));
		params.add(new BasicNameValuePair("password", accountStore.getPassword()));
		params.add(new BasicNameValuePair("macAddress", obj.getMacAddress()));
		params.add(new BasicNameValuePair("type", String.valueOf(obj.getType())));
		params.add(new BasicNameValuePair("addressCode", obj.getAddressCode()));
		params.add(new BasicNameValuePair("deviceName", obj.getDeviceName()));
		params.add(new BasicNameValuePair("imageName", obj.getImageName()));
		params.add(new BasicNameValuePair("lastOperation", String.valueOf(obj.getLastOperation())));
		
		UrlEncodedFormEntity entity = null;
	    try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} 
	    catch (UnsupportedEncodingException e1) {
			Log.e("SynchUpDeviceTask", e1.getMessage(), e1);
		}
	    
	    boolean ret = false;
	    String url = "https://server.example/api/device/rf/edit";
	    try {
			ret = postEntity(url, entity);
		} 
	    catch (Exception e) {
	    	Log.e("SynchUpDeviceTask", e.getMessage(), e);
		}
	    if(ret){
	    	RfDeviceDao dao = new RfDeviceDao();
	    	dao.applySyncResult(obj);
	    }
	}
	
	/**
	 * A deletion sends only the MAC key and lastOperation. On success the row is still handed to
	 * applySyncResult, and the DAO decides what happens to it.
	 */
	private void deleteWifiDevice(DeviceInfo obj){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("accessKey", "YOUR_ACCESS_KEY"));
		params.add(new BasicNameValuePair("username", accountStore.getUsername()));
		params.add(new BasicNameValuePair("password", accountStore.getPassword()));
		params.add(new BasicNameValuePair("macAddress", obj.getMacAddress()));
		params.add(new BasicNameValuePair("lastOperation", String.valueOf(obj.getLastOperation())));
		
		UrlEncodedFormEntity entity = null;
	    try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} 
	    catch (UnsupportedEncodingException e1) {
			Log.e("SynchUpDeviceTask", e1.getMessage(), e1);
		}
	    
	    boolean ret = false;
	    String url = "https://server.example/api/device/wifi/delete";
	    try {
			ret = postEntity(url, entity);
		} 
	    catch (Exception e) {
	    	Log.e("SynchUpDeviceTask", e.getMessage(), e);
		}
	    if(ret){
	    	DeviceDao dao = new DeviceDao();
	    	dao.applySyncResult(obj);
	    }
	}
	
	/**
	 * Same as deleteWifiDevice, with addressCode added because RF devices are identified by MAC
	 * and address code together.
	 */
	private void deleteRfDevice(RfDevice obj){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("accessKey", "YOUR_ACCESS_KEY"));
		params.add(new BasicNameValuePair("username", accountStore.getUsername()));
		params.add(new BasicNameValuePair("password", accountStore.getPassword()));
		params.add(new BasicNameValuePair("macAddress", obj.getMacAddress()));
		params.add(new BasicNameValuePair("addressCode", obj.getAddressCode()));
		params.add(new BasicNameValuePair("lastOperation", String.valueOf(obj.getLastOperation())));
		
		UrlEncodedFormEntity entity = null;
	    try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} 
	    catch (UnsupportedEncodingException e1) {
			Log.e("SynchUpDeviceTask", e1.getMessage(), e1);
		}
	    
	    boolean ret = false;
	    String url = "https://server.example/api/device/rf/delete";
	    try {
			ret = postEntity(url, entity);
		} 
	    catch (Exception e) {
	    	Log.e("SynchUpDeviceTask", e.getMessage(), e);
		}
	    if(ret){
	    	RfDeviceDao dao = new RfDeviceDao();
	    	dao.applySyncResult(obj);
	    }
	}

	@Override
	public void run() {
		// logged out: nothing to sync until the next login
		if(accountStore.getUsername() == null){
			return;
		}
		// The flag is set before any work and cleared in finally, so an exception from a DAO or an
		// upload still lets later runs proceed. A run that finds the flag already set returns
		// without doing anything.
		if(!MyApplication.getInstance().isDeviceSyncing()){
			MyApplication.getInstance().setDeviceSyncing(true);
			try{
				DeviceDao dao = new DeviceDao();
				List<DeviceInfo> wifi = dao.getUnsyncedDevices();
				for(DeviceInfo info : wifi){
					// Operations 1 and 2 both send the full record. Any other value matches no
					// case, so that row is skipped and stays unsynced.
					switch(info.getOperation()){
					case 1:
					case 2:
						uploadWifiDevice(info);
						break;
					case 3:
						deleteWifiDevice(info);
						break;
					}
				}
				// RF rows are processed only after every Wi-Fi row, within the same flag-guarded
				// run.
				RfDeviceDao rfDeviceDao = new RfDeviceDao();
				List<RfDevice> rf = rfDeviceDao.getUnsyncedRfDevices();
				for(RfDevice obj : rf){
					switch(obj.getOperation()){
					case 1:
					case 2:
						uploadRfDevice(obj);
						break;
					case 3:
						deleteRfDevice(obj);
						break;
					}
				}
			}
			finally{
				MyApplication.getInstance().setDeviceSyncing(false);
			}
		}
	}
	
}
