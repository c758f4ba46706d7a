/*
 * Models one device as a mutable record. parseDeviceList turns a JSON object's "list" array into
 * DeviceInfo entries, callers then fill connection, firmware and state fields through setters, and
 * writeToParcel with DeviceInfoCreator carries a reduced copy between Android components. The JSON
 * parser sets only descriptive fields: mac address, company code, type, auth code, names, sort
 * order and last operation. Fields are independent of each other: each getter returns what its
 * setter stored, and the three lists are held by reference.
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

/**
 * Device record filled from the server's list JSON. Only id and macAddress survive
 * parcelling.
 */
public class DeviceInfo implements Parcelable {
	
	private int id;
	private String macAddress;
	private boolean online;
	private int sortIndex;
	private String companyCode;
	private String deviceType;
	private String authCode;
	private boolean remoteOnline;
	private boolean powerOn = false;
	private String latestFirmwareVersion;
	private int operation;		
	private String deviceName;
	private String imageName;
	private long lastOperation;
	private String key;
	private String firmwareVersion;
	private String firmwareUrl;
	private String ipAddress;
	private int deleted;
	private int syncState;
	private boolean identified;
	private boolean selected = false;	
	private boolean switching = false;		
	private int newlyFound = 0;
	private int heartbeatInterval;
	private int lockState;
	
	/**
	 * Raw lists with no element type. They start null and parseDeviceList never fills them, so
	 * callers must check for null before iterating.
	 */
	private List countDowns;
	private List antiThiefs;
	private List timers;
	
	/**
	 * Used by parseDeviceList; id stays 0 and every String and List field stays null until a
	 * setter runs.
	 */
	public DeviceInfo() {
		
	}
	
	/**
	 * Used by DeviceInfoCreator.readInfo to rebuild a parcelled copy from its two surviving
	 * values.
	 */
	public DeviceInfo(int id, String macAddress) {
		this.id = id;
		this.macAddress = macAddress;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Every other field is dropped, including online, the flags and the timer,
	 * countdown and anti-theft lists, so the copy read back has null, 0 or false there. The
	 * order must match DeviceInfoCreator.readInfo.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(id);
		parcel.writeString(macAddress);
	}
	
	/**
	 * Android finds this static field by name when unparcelling, and DeviceInfoCreator reads int
	 * then string to mirror writeToParcel.
	 */
	public static final Parcelable.Creator CREATOR = new DeviceInfoCreator();
	
	/**
	 * Returns an empty list, never null, when the input is null or empty or the root has no "list"
	 * array. Missing keys give "" for strings and 0 for numbers. id is not set here and
	 * stays 0.
	 */
	public static List parseDeviceList(String json){
		// Created before any check, so the early return, the normal return and the JSONException
		// path all hand back this same list.
		List list = new ArrayList();		
		if(StringUtil.isEmpty(json)) {
			return list;
		}			
        try {
            // Malformed text throws here, before any entry is added, so the catch leaves the list
            // empty.
            JSONObject root = new JSONObject(json);
            // optJSONArray gives null both when "list" is missing and when it holds a non-array
            // value, so either case skips the loop.
            JSONArray array = root.optJSONArray("list");
            if(array != null){
            	for(int i=0; i<array.length(); i++){
	            	// getJSONObject throws if an element is not an object. The catch then keeps
	            	// the entries already added and drops the rest, so for elements object,
	            	// number, object only the first comes back.
	            	JSONObject obj = array.getJSONObject(i);
	            	DeviceInfo info = new DeviceInfo();
	            	// optString returns "" for a missing key, so parsed string fields are not
	            	// null, unlike those of a default-constructed DeviceInfo.
	            	info.setMacAddress(obj.optString("macAddress"));
	            	info.setCompanyCode(obj.optString("companyCode"));
	            	info.setDeviceType(obj.optString("deviceType"));
	            	info.setAuthCode(obj.optString("authCode"));
	            	info.setDeviceName(obj.optString("deviceName"));
	            	info.setImageName(obj.optString("imageName"));
	            	// The JSON key orderNumber feeds sortIndex, and a missing or non-numeric value
	            	// gives 0.
	            	info.setSortIndex(obj.optInt("orderNumber"));
	            	// optLong keeps values beyond int range whole, so 3000000000 is stored as is
	            	// rather than overflowing.
	            	info.setLastOperation(obj.optLong("lastOperation"));
	            	list.add(info);
	            } 
            }           
        } catch (JSONException e) {
        	// Logged under tag Device with the exception message; nothing is rethrown, and the
        	// method falls through to return the partial list.
        	Log.e("Device", e.getMessage(), e);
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
	public boolean isOnline() {
		return online;
	}
	public void setOnline(boolean online) {
		this.online = online;
	}
	public int getSortIndex() {
		return sortIndex;
	}
	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}
	public String getCompanyCode() {
		return companyCode;
	}
	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public String getAuthCode() {
		return authCode;
	}
	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
	public boolean isRemoteOnline() {
		return remoteOnline;
	}
	public void setRemoteOnline(boolean remoteOnline) {
		this.remoteOnline = remoteOnline;
	}
	public boolean isPowerOn() {
		return powerOn;
	}
	public void setPowerOn(boolean powerOn) {
		this.powerOn = powerOn;
	}
	public String getLatestFirmwareVersion() {
		return latestFirmwareVersion;
	}
	public void setLatestFirmwareVersion(String latestFirmwareVersion) {
		this.latestFirmwareVersion = latestFirmwareVersion;
	}
	public int getOperation() {
		return operation;
	}
	public void setOperation(int operation) {
		this.operation = operation;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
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
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
	public String getFirmwareUrl() {
		return firmwareUrl;
	}
	public void setFirmwareUrl(String firmwareUrl) {
		this.firmwareUrl = firmwareUrl;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public int getDeleted() {
		return deleted;
	}
	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}
	public int getSyncState() {
		return syncState;
	}
	public void setSyncState(int syncState) {
		this.syncState = syncState;
	}
	public boolean isIdentified() {
		return identified;
	}
	public void setIdentified(boolean identified) {
		this.identified = identified;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public boolean isSwitching() {
		return switching;
	}
	public void setSwitching(boolean switching) {
		this.switching = switching;
	}
	public int getNewlyFound() {
		return newlyFound;
	}
	public void setNewlyFound(int newlyFound) {
		this.newlyFound = newlyFound;
	}
	public int getHeartbeatInterval() {
		return heartbeatInterval;
	}
	public void setHeartbeatInterval(int heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
	}
	public int getLockState() {
		return lockState;
	}
	public void setLockState(int lockState) {
		this.lockState = lockState;
	}
	/**
	 * Returns the stored reference itself, so changes made to the returned list are seen by this
	 * object.
	 */
	public List getCountDowns() {
		return countDowns;
	}
	public void setCountDowns(List countDowns) {
		this.countDowns = countDowns;
	}
	public List getAntiThiefs() {
		return antiThiefs;
	}
	public void setAntiThiefs(List antiThiefs) {
		this.antiThiefs = antiThiefs;
	}
	public List getTimers() {
		return timers;
	}
	public void setTimers(List timers) {
		this.timers = timers;
	}

}
