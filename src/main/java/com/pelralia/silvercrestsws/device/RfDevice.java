package com.pelralia.silvercrestsws.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.pelralia.droid.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable record for an RF device. Only the six constructor fields cross a parcel.
 */
public class RfDevice implements Parcelable {
	
	private int rank;
	private String macAddress;
	private String deviceName;
	private boolean online = false;
	private String imageName;
	private long lastOperation;
	private int channel;
	private int type;
	private int signal;
	private int battery;
	private String addressCode;
	
	public RfDevice() {	
		
	}
	
	public RfDevice(int rank, String macAddress, String deviceName, 
			String imageName, int type, String addressCode){
		this.rank = rank;
		this.macAddress = macAddress;
		this.deviceName = deviceName;
		this.imageName = imageName;
		this.type = type;
		this.addressCode = addressCode;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The reading side must follow this order: int, three strings, int, string. online,
	 * lastOperation, channel, signal and battery are not written.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(rank);
		parcel.writeString(macAddress);
		parcel.writeString(deviceName);
		parcel.writeString(imageName);
		parcel.writeInt(type);
		parcel.writeString(addressCode);
	}
	
	public static final Parcelable.Creator CREATOR = new RfDeviceCreator();
	
	/**
	 * Returns an empty list, never null, when the input is null or empty or "list" is absent.
	 * Missing keys give "" or 0. rank, channel, signal and battery are not read from the JSON, and
	 * online stays false.
	 */
	public static List parseRfDeviceList(String json){
		List list = new ArrayList();		
		if(StringUtil.isEmpty(json)) {
			return list;
		}			
        // On a JSON error the exception is logged and the devices parsed so far are returned.
        try {
            JSONObject root = new JSONObject(json);
            JSONArray array = root.optJSONArray("list");
            if(array != null){
	            for(int i=0; i<array.length(); i++){
	            	JSONObject obj = array.getJSONObject(i);
	            	RfDevice device = new RfDevice();
	            	device.setMacAddress(obj.optString("macAddress"));
	            	device.setAddressCode(obj.optString("addressCode"));
	            	device.setType(obj.optInt("type"));
	            	device.setDeviceName(obj.optString("deviceName"));
	            	device.setImageName(obj.optString("imageName"));
	            	device.setLastOperation(obj.optLong("lastOperation"));
	            	list.add(device);
	            } 
            }                    
        } catch (JSONException e) {
        	Log.e("RFDevice", e.getMessage(), e);
        }       
        return list;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public long getLastOperation() {
		return lastOperation;
	}

	public void setLastOperation(long lastOperation) {
		this.lastOperation = lastOperation;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSignal() {
		return signal;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public String getAddressCode() {
		return addressCode;
	}

	public void setAddressCode(String addressCode) {
		this.addressCode = addressCode;
	}

}
