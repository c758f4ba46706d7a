/*
 * Models one device entry keyed by mac address and address code. parseRfDeviceList builds
 * instances from a JSON object's "list" array, setters fill the remaining state, and writeToParcel
 * with RfDeviceCreator carries six fields across Android components. selected and the sync fields
 * live only in memory.
 */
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

public class RfDevice implements Parcelable {
	
	private int id;
	private String macAddress;
	private String deviceName;
	private boolean selected = false;
	private String imageName;
	private long lastOperation;
	private int deleted;
	private int type;
	private int operation;
	private int syncState;
	private String addressCode;
	
	public RfDevice() {	
		
	}
	
	/**
	 * Takes the six parcelled values in the order writeToParcel writes them, so a creator can pass
	 * its reads straight through.
	 */
	public RfDevice(int id, String macAddress, String deviceName, 
			String imageName, int type, String addressCode){
		this.id = id;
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
	 * lastOperation, deleted, operation and syncState are not written.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(id);
		parcel.writeString(macAddress);
		parcel.writeString(deviceName);
		parcel.writeString(imageName);
		parcel.writeInt(type);
		parcel.writeString(addressCode);
	}
	
	/**
	 * Android looks up this static field by name to unparcel RfDevice, so it must stay public,
	 * static and named CREATOR.
	 */
	public static final Parcelable.Creator CREATOR = new RfDeviceCreator();
	
	/**
	 * Returns an empty list, never null, when the input is null or empty or "list" is absent.
	 * Missing keys give "" or 0. id, deleted, operation and syncState are not read from the JSON, and
	 * online stays false.
	 */
	public static List parseRfDeviceList(String json){
		// Created first, so the empty-input return, the normal return and the JSONException path
		// all hand back this list.
		List list = new ArrayList();		
		if(StringUtil.isEmpty(json)) {
			return list;
		}			
        try {
            JSONObject root = new JSONObject(json);
            // A missing key or a non-array value gives null and skips the loop.
            JSONArray array = root.optJSONArray("list");
            if(array != null){
	            for(int i=0; i<array.length(); i++){
	            	// A non-object element throws, and entries parsed before it stay in the
	            	// returned list.
	            	JSONObject obj = array.getJSONObject(i);
	            	RfDevice device = new RfDevice();
	            	device.setMacAddress(obj.optString("macAddress"));
	            	device.setAddressCode(obj.optString("addressCode"));
	            	// optInt yields 0 when type is absent, which cannot be told apart from an
	            	// explicit 0.
	            	device.setType(obj.optInt("type"));
	            	device.setDeviceName(obj.optString("deviceName"));
	            	device.setImageName(obj.optString("imageName"));
	            	device.setLastOperation(obj.optLong("lastOperation"));
	            	list.add(device);
	            } 
            }                    
        } catch (JSONException e) {
        	// Logged under tag RFDevice and not rethrown, so callers see only a shorter or empty
        	// list.
        	Log.e("RFDevice", e.getMessage(), e);
        }       
        return list;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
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

	public int getDeleted() {
		return deleted;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public int getSyncState() {
		return syncState;
	}

	public void setSyncState(int syncState) {
		this.syncState = syncState;
	}

	public String getAddressCode() {
		return addressCode;
	}

	public void setAddressCode(String addressCode) {
		this.addressCode = addressCode;
	}

}
